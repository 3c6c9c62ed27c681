/*
 * String constants for intents: the outer class holds action names sharing one package prefix, and
 * the nested Extras class holds the keys for values carried in those intents' extras.
 */
package com.ixrino.reader.bo;

public class Actions {
	
	/**
	 * The action string ends in START_READER rather than SWITCH_READER, so match against this
	 * constant, not a string built from its name.
	 */
	public static final String SWITCH_READER = "com.ixrino.reader.START_READER"; 
	public static final String TTS_ENGINE_INIT = "com.ixrino.reader.ACTION_TTS_INIT";
	public static final String WELCOME = "com.ixrino.reader.ACTION_WELCOME";
	public static final String MAIL_ACTION = "com.ixrino.reader.MAIL_ACTION";
	public static final String TEST_REQUEST = "com.ixrino.reader.ACTION_TEST_REQUEST";
	public static final String UI = "com.ixrino.reader.ACTION_UI";
	public static final String SPEECH_COMPLETED = "com.ixrino.reader.SPEECH_COMPLETED";
	public static final String SWITCH_WIDGET_ON = "com.ixrino.reader.ACTION_SWITCH_WIDGET_ON";
	public static final String SWITCH_WIDGET_OFF = "com.ixrino.reader.ACTION_SWITCH_WIDGET_OFF";
	

	/**
	 * Each key's string is the same as its constant's name; all members are compile-time
	 * constants, so they are read without an Extras instance.
	 */
	public class Extras {
		
		public static final String SMS_SENDER = "SMS_SENDER";
		public static final String SMS_BODY = "SMS_BODY"; 
		public static final String SMS_TIMESTAMP = "SMS_TIMESTAMP"; 
		public static final String TEST_MESSAGE_TEXT = "TEST_MESSAGE_TEXT";
		public static final String TTS_LANGUAGE_CODE = "TTS_LANGUAGE_CODE";
		public static final String TTS_ENGINE_INIT_RESULT = "TTS_ENGINE_INIT_RESULT";
		public static final String MAIL_CHECK_NOW = "MAIL_CHECK_NOW";
		public static final String SWITCH_MAIL = "SWITCH_MAIL";
		public static final String SWITCH_SMS = "SWITCH_SMS";
		public static final String MAIL_CHECK_FREQ_CHANGED = "MAIL_CHECK_FREQ_CHANGED";
		public static final String MAIL_ACCOUNT_PICKED = "MAIL_ACCOUNT_PICKED";
		public static final String MAIL_CHECK_FAILED = "MAIL_CHECK_FAILED";
		public static final String RESET_LANG = "RESET_LANG";
		public static final String SWITCH_BATTERY = "SWITCH_BATTERY";

		
	}
}
