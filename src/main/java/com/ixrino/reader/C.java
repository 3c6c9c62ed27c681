/*
 * Holds the app's compile-time constants in two nested groups: DefValue gives fallback values, and
 * PrefKey gives the string keys that settings are stored under. Callers pair a key with a
 * fallback, as ReaderFormData does when it passes PrefKey.LAST_TTS_LANG and PrefKey.MODE_SHAKE to
 * Settings. Every member is a static final primitive or String set from a constant, so the
 * compiler inlines the values into callers, and changing one means recompiling the code that uses
 * it.
 */
package com.ixrino.reader;

public class C {

	/**
	 * DefValue is an inner, non-static class, yet its fields are constant expressions, so they are
	 * read as C.DefValue.NAME without any instance. Most names mirror a PrefKey key, with or
	 * without a _DEFAULT suffix.
	 */
	public class DefValue {
		/**
		 * Four of the five switches start on, and only SWITCH_GMAIL starts off.
		 */
		public final static boolean SWITCH_SMS = true;
		public final static boolean SWITCH_DATA = true;
		public final static boolean SWITCH_BATT = true;	
		public final static boolean SWITCH_NETWORK = true;
		public final static boolean SWITCH_GMAIL = false;
		
		/**
		 * For SMS, only sender and text are on by default, while number, time and date are off.
		 */
		public final static boolean OPTION_SMS_NUMBER_DEFAULT = false;
		public final static boolean OPTION_SMS_SENDER_DEFAULT = true;
		public final static boolean OPTION_SMS_TIME_DEFAULT = false;
		public final static boolean OPTION_SMS_DATE_DEFAULT = false;
		public final static boolean OPTION_SMS_TEXT_DEFAULT = true;
		
		/**
		 * For mail, sender and subject are on by default, while address, date and summary are off.
		 */
		public final static boolean OPTION_MAIL_ADDRESS_DEFAULT = false;
		public final static boolean OPTION_MAIL_SENDER_DEFAULT = true;
		public final static boolean OPTION_MAIL_DATE_DEFAULT = false;
		public final static boolean OPTION_MAIL_SUMMARY_DEFAULT = false;
		public final static boolean OPTION_MAIL_SUBJECT_DEFAULT = true;
		
		/**
		 * All three misc options default to on.
		 */
		public final static boolean OPTION_MISC_CALLER_DEFAULT = true;
		public final static boolean OPTION_MISC_BATTERY_DEFAULT = true;
		public final static boolean OPTION_MISC_NETWORK_DEFAULT = true;
		
		/**
		 * Both shake defaults are false, which matches the literal false that ReaderFormData
		 * passes for MODE_SHAKE.
		 */
		public final static boolean MODE_SHAKE_DEFAULT = false;
		public final static boolean REPEAT_ON_SHAKE_DEFAULT = false;
		
		/**
		 * The frequency values carry no unit in their names. MAIL_CHECK_FREQ is twice
		 * BATT_CHECK_FREQ.
		 */
		public final static int MAIL_CHECK_FREQ = 600000;
		public final static int BATT_CHECK_FREQ = 300000;
		/**
		 * This evaluates to 900000 at compile time, three times BATT_CHECK_FREQ.
		 */
		public final static int BATT_LOW_CHECK_FREQ = 15 * 60000;
		public final static int SUMMARY_WORD_COUNT_DEFAULT = 10;
		public final static boolean SHOW_SMS_POPUP = true;
		/**
		 * The rating threshold of 4 is lower than the go-pro threshold of 7.
		 */
		public final static int APP_STARTS_COUNT_FOR_RATING = 4;
		public final static int APP_START_COUNT_FOR_GOPRO_TIP = 7;
		/**
		 * This is the only long in the group. The literal fits in an int and is widened.
		 */
		public final static long TALKER_RELEASE_TIMEOUT = 30000;
		public final static int LAST_SHOWED_FEATURE = 0;
		
	}
	
	/**
	 * Each key string equals its field name. Settings receives the string, not the field name, so
	 * changing a value changes which entry is read. Several names, such as SWITCH_SMS,
	 * SHOW_SMS_POPUP, MAIL_CHECK_FREQ and LAST_SHOWED_FEATURE, appear in both groups with
	 * different types, so the DefValue or PrefKey qualifier decides which one is meant.
	 */
	public class PrefKey {
		public final static String LAST_EMAIL_READ = "LAST_EMAIL_READ";
		public final static String STATS_FIRST_SENT = "STATS_FIRST_SENT";
		public final static String FIRST_RUN_OVER = "FIRST_RUN_OVER";
		public final static String FIRST_SHAKE_MODE_OVER = "FIRST_SHAKE_MODE_OVER";
		public final static String CALIBRATION_OVER = "CALIBRATION_OVER";
		public final static String SUMMARY_WORD_COUNT = "SUMMARY_WORD_COUNT";
		public final static String SHOW_SMS_POPUP = "SHOW_SMS_POPUP";
		/**
		 * START and STARTS are spelled differently across these names and in DefValue, so each
		 * must be written exactly as declared.
		 */
		public final static String APP_START_COUNT = "APP_START_COUNT";
		public final static String APP_START_RECURR_RATING = "APP_START_RECURR_RATING";
		public final static String APP_STARTS_RECURR_GOPRO = "APP_STARTS_RECURR_GOPRO";
		public final static String GOPRO_ACCEPTED = "GOPRO_ACCEPTED";
		public final static String RATING_ACCEPTED = "RATING_ACCEPTED";
		public final static String READING_PERCENT = "READING_PERCENT";
		public final static String READING_SENDER_PREPOSITION = "READING_SENDER_PREPOSITION";
		public final static String READING_TIME_PREPOSITION = "READING_TIME_PREPOSITION";
		public final static String READING_DATE_PREPOSITION = "READING_DATE_PREPOSITION";
		public final static String READING_BATTERY = "READING_BATTERY";
		public final static String READING_NEW_MESSAGE = "READING_NEW_MESSAGE";
		public final static String READING_NEW_EMAILS = "READING_NEW_EMAILS";
		public final static String READING_ACCOUNT = "READING_ACCOUNT";
		public final static String READING_NEW_EMAIL = "READING_NEW_EMAIL";
		public final static String READING_SUBJECT = "READING_SUBJECT";
		public final static String READER_VOLUME = "READER_VOLUME";

		public final static String LAST_SHOWED_FEATURE = "LAST_SHOWED_FEATURE";
		
		public final static String TEXT_NEW_SMS = "TEXT_NEW_SMS";
		public final static String READING_LEVEL_FULL = "READING_LEVEL_FULL";
		public final static String READING_LEVEL_LOW = "READING_LEVEL_LOW";

		/**
		 * These keys carry the same names as the DefValue switch defaults, which lets a caller
		 * pair them one to one.
		 */
		public final static String SWITCH_SMS = "SWITCH_SMS";
		public final static String SWITCH_DATA = "SWITCH_DATA";
		public final static String SWITCH_BATT = "SWITCH_BATT";	
		public final static String SWITCH_NETWORK = "SWITCH_NETWORK";
		public final static String SWITCH_GMAIL = "SWITCH_GMAIL";
		
		public final static String OPTION_SMS_NUMBER = "OPTION_SMS_NUMBER";
		public final static String OPTION_SMS_SENDER = "OPTION_SMS_SENDER";
		public final static String OPTION_SMS_TIME = "OPTION_SMS_TIME";
		public final static String OPTION_SMS_DATE = "OPTION_SMS_DATE";
		public final static String OPTION_SMS_TEXT = "OPTION_SMS_TEXT";
		
		public final static String OPTION_MAIL_ADDRESS = "OPTION_MAIL_ADDRESS";
		public final static String OPTION_MAIL_SENDER = "OPTION_MAIL_SENDER";
		public final static String OPTION_MAIL_DATE = "OPTION_MAIL_DATE";
		public final static String OPTION_MAIL_SUMMARY = "OPTION_MAIL_SUMMARY";
		public final static String OPTION_MAIL_SUBJECT = "OPTION_MAIL_SUBJECT";
		
		public final static String OPTION_MISC_CALLER = "OPTION_MISC_CALLER";
		public final static String OPTION_MISC_BATTERY = "OPTION_MISC_BATTERY";
		public final static String OPTION_MISC_NETWORK = "OPTION_MISC_NETWORK";
		/**
		 * ReaderFormData reads this key and reports it as "true" or "false".
		 */
		public final static String MODE_SHAKE = "MODE_SHAKE";
		public final static String REPEAT_ON_SHAKE = "REPEAT_ON_SHAKE";
		
		public final static String MAIL_CHECK_FREQ = "MAIL_CHECK_FREQ";	
		
		public final static String GOOGLE_ACCOUNTS = "GOOGLE_ACCOUNTS";
		/**
		 * ReaderFormData reads this key with the fallback "* tts_lang *".
		 */
		public final static String LAST_TTS_LANG = "LAST_TTS_LANG";
		
	}
	
	
	
}
