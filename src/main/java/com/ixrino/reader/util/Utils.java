/*
 * Collects static helpers for the reader: app-start and rating counters kept in preferences, date,
 * time and duration text, contact name lookup by phone number, store links, alert dialogs and a
 * CPU core count. The rating flow runs across three calls. addAppStart advances a recurring
 * counter on each start, isNeedToAskRating fires when that counter equals a set value, and
 * showRateSuggestion moves it one past that value. Talker uses isLanguageSupported, getDateText,
 * getTimeText and the contact lookup to compose spoken message announcements.
 */
package com.ixrino.reader.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.ixrino.reader.C;
import com.ixrino.reader.R;
import com.ixrino.reader.activity.Settings;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utils {
	private static final String LOG_TAG = Utils.class.getName();
	private static final long DAY_MILIS = 1000 * 60 * 60 * 24;
	private static final long HOUR_MILIS = 1000 * 60 * 60;
	private static final long MINUTE_MILIS = 1000 * 60;
	private static final long SECOND_MILIS = 1000;
	/**
	 * Mixes two- and three-letter language codes; isLanguageSupported matches against them
	 * exactly.
	 */
	private static final String[] SUPPORTED_LANGS = { "en", "eng", "sk",
			"slk", "slo", "de", "deu", "ger", "cz", "cze", "ces", "cs", "ru",
			"rus", "sp", "es", "spa", "it", "ita", "fr", "fre", "fra", "jp",
			"ja", "jpn", "pl", "pol", "bg", "bul", "hu", "hun", "swe", "sv",
			"da", "dan", "fi", "fin", "nl", "dut", "nld" };

	private static String[] languages = Locale.getISOLanguages();

	/**
	 * Built once when the class loads: each two-letter ISO language gets a Locale keyed by its
	 * three-letter code, e.g. deu maps to Locale de.
	 */
	public static Map<String, Locale> localeMap = new HashMap<String, Locale>(
			languages.length);
	static {
		for (final String language : languages) {
			Locale locale = new Locale(language);
			localeMap.put(locale.getISO3Language(), locale);
		}
	}

	/**
	 * Counts starts twice: a lifetime total, which is returned, and a recurring counter that goes
	 * back to 0 once it passes the app_starts_count_for_rating resource. With that resource at 5,
	 * a stored 5 becomes 6, exceeds it and is stored as 0.
	 */
	public static int addAppStart(Context ctx) {
		int appStarts = Settings.getIntPref(C.PrefKey.APP_START_COUNT, 0, ctx);
		int appStartsRecurr = Settings.getIntPref(
				C.PrefKey.APP_START_RECURR_RATING, 0, ctx);
		appStarts++;
		appStartsRecurr++;
		Settings.setIntPref(C.PrefKey.APP_START_COUNT, appStarts, ctx);
		if (appStartsRecurr > ctx.getResources().getInteger(
				R.integer.app_starts_count_for_rating)) {
			Settings.setIntPref(C.PrefKey.APP_START_RECURR_RATING, 0,
					ctx);
		} else {
			Settings.setIntPref(C.PrefKey.APP_START_RECURR_RATING, appStartsRecurr,
					ctx);
		}

		return appStarts;
	}

	public static CharSequence getDateText(Long timeMilis, Context context) {
		return getDateText(timeMilis, context, Locale.getDefault());
	}

	public static CharSequence getDateText(Long timeMilis, Context context,
			Locale locale) {
		// A null locale falls back to the device default for both the calendar and the month name;
		// the time zone is always the device's.
		Calendar c = Calendar.getInstance(TimeZone.getDefault(), locale != null ? locale : Locale.getDefault());
		c.setTimeInMillis(timeMilis);

		// Day followed by the full month name, e.g. 5 March in English, without the year.
		return c.get(Calendar.DAY_OF_MONTH)
				+ " "
				+ c.getDisplayName(
						Calendar.MONTH,
						Calendar.LONG,
						locale != null ? locale : Locale.getDefault());
	}

	public static boolean isLanguageSupported(String code) {
		boolean result = false;
		// Linear exact match where case matters, so EN is not supported while en is.
		for (int i = 0; i < SUPPORTED_LANGS.length; i++) {
			if (code.equals(SUPPORTED_LANGS[i])) {
				result = true;
				break;
			}
		}
		return result;

	}

	public static CharSequence getTimeText(Long timeMilis, Context context) {
		String time = "";
		if (timeMilis != null) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timeMilis);
			// Uses a 24-hour clock and pads the minute but not the hour, e.g. 9:05 or 14:30; a
			// null time gives an empty string.
			time = c.get(Calendar.HOUR_OF_DAY)
					+ ":"
					+ (c.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ c.get(Calendar.MINUTE);
		}
		return time;
	}

	public static String getContactDisplayNameByNumber(String number,
			Context context) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = "";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);

		try {
			// Only the first matching row is read; no match leaves the name empty, and the cursor
			// is closed either way.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup
						.getString(contactLookup
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

	public static CharSequence getSimpleDurationText(Long milis, Context context) {
		return getDurationText(milis, false, context, true);
	}

	public static CharSequence getDurationText(Long milis,
			boolean textIfUnavailable, Context context, boolean shortHour) {
		StringBuffer durText = new StringBuffer();
		if (null != milis) {
			// Hours are not capped at a day, minutes and seconds are remainders within the hour
			// and minute, and leftover milliseconds are dropped: 3,725,000 ms gives 1 h, 2 min and
			// 5 s.
			long hours = milis / HOUR_MILIS;
			long minutes = milis % HOUR_MILIS / MINUTE_MILIS;
			long seconds = milis % HOUR_MILIS % MINUTE_MILIS / SECOND_MILIS;

			// Each part is appended only when non-zero. shortHour picks the short hour label,
			// otherwise the singular or plural label by count. Minutes pick between two short
			// forms, and seconds have one label with no trailing space.
			durText.append((hours != 0 ? "" + hours + " "
					+ (shortHour ? context
							.getString(R.string.text_valuename_hour_short)
							: hours > 1 ? context
									.getString(R.string.text_valuename_hours)
									: context
											.getString(R.string.text_valuename_hour))
					+ " " : ""));

			durText.append((minutes != 0 ? "" + minutes
					+ " "
					+ (minutes > 1 ? context
							.getString(R.string.text_valuename_minutes_short)
							: context
									.getString(R.string.text_valuename_minute_short))
					+ " " : ""));

			durText.append((seconds != 0 ? "" + seconds
					+ " "
					+ context
							.getString(R.string.text_valuename_seconds_short)
					+ "" : ""));
		}

		// Zero, or anything under a second, leaves the buffer empty and yields the not-available
		// text or an empty string.
		return durText.length() > 0 ? durText.toString() : (textIfUnavailable ? context
				.getString(R.string.text_value_not_available) : "");
	}

	public static void goToRating(Context ctx) {
		final String appPackageName = ctx.getPackageName();
		// Tries the store app's market scheme first and falls back to the web page when no
		// activity handles it; NEW_TASK lets a non-activity context start either one.
		try {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName));
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils
					.getMarketWebLinkString(ctx)));
			goToWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(goToWeb);
		}
	}

	public static void goToGooglePlay(String packageName, Context ctx) {
		try {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName));
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Intent goToWeb = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			goToWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(goToWeb);
		}
	}

	public static String getMarketWebLinkString(Context ctx) {
		String appPackageName = ctx.getPackageName();
		return "http://play.google.com/store/apps/details?id="
				+ appPackageName;
	}

	public static boolean isNeedToAskRating(Context ctx) {
		boolean needed = false;
		// True only while rating has not been accepted and the recurring counter equals the
		// constant exactly, so it fires on one start per cycle.
		if (!Settings.getBooleanPref(C.PrefKey.RATING_ACCEPTED, false, ctx)
				&& Settings.getIntPref(C.PrefKey.APP_START_RECURR_RATING, 0,
						ctx) == C.DefValue.APP_STARTS_COUNT_FOR_RATING) {
			needed = true;
		}
		return needed;
	}

	public static void showRateSuggestion(final Context ctx) {
		DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.goToRating(ctx);
				Settings.setBooleanPref(C.PrefKey.RATING_ACCEPTED, true, ctx);

			}
		};

		Utils.showSimpleAlertDialog(ctx, ctx.getString(R.string.text_rate),
				ctx.getString(R.string.button_rate),
				ctx.getString(R.string.text_rate_title), rateListener,
				ctx.getString(R.string.button_later));
		// Moving the counter one past the trigger value stops isNeedToAskRating from firing again
		// until the counter comes round again.
		int ratingAppStartCount = Settings.getIntPref(C.PrefKey.APP_START_RECURR_RATING, 0, ctx)
				 + 1;
		Settings.setIntPref(C.PrefKey.APP_START_RECURR_RATING,
				ratingAppStartCount, ctx);
	}

	public static void showGoProTip(final Context ctx) {
		DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Settings.setBooleanPref(C.PrefKey.GOPRO_ACCEPTED, true, ctx);
				Utils.goToGooglePlay("com.ixrino.readpro", ctx);

			}
		};
		// Later resets the go-pro recurring counter to 0 and closes the dialog, while the positive
		// choice records acceptance and opens the named package's store page.
		DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Settings.setIntPref(C.PrefKey.APP_STARTS_RECURR_GOPRO, 0, ctx);
				dialog.dismiss();
			}
		};

		Utils.showSimpleAlertDialog(ctx, ctx.getString(R.string.text_gopro_tip),
				ctx.getString(R.string.button_show_me),
				ctx.getString(R.string.title_gopro),
				onPositiveClickListener,
				ctx.getString(R.string.button_later), onNegativeClickListener);

	}

	public static void showSimpleAlertDialog(Context context,
			String message, String positiveButtonText) {
		// The shorter overloads pass null for what they leave out: no title, no listener, no
		// negative button.
		showSimpleAlertDialog(context, message, positiveButtonText,
				null);
	}

	public static void showSimpleAlertDialog(Context context,
			String message, String positiveButtonText, String title) {
		showSimpleAlertDialog(context, message, positiveButtonText,
				title, null, null);
	}

	public static void showSimpleAlertDialog(Context context,
			String message, String positiveButtonText, String title,
			DialogInterface.OnClickListener posButtonListener, String negativeButtonText) {
		showSimpleAlertDialog(context, message, positiveButtonText,
				title, posButtonListener, negativeButtonText, null);
	}

	public static void showSimpleAlertDialog(Context context,
			String message, String positiveButtonText, String title,
			DialogInterface.OnClickListener posButtonListener, String negativeButtonText,
			DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message);
		// The positive button is always added and closes the dialog without a callback when no
		// listener is given; the negative button and the title appear only when their text is
		// non-null.
		if (posButtonListener != null) {
			builder.setPositiveButton(positiveButtonText, posButtonListener);
		} else {
			builder.setPositiveButton(positiveButtonText, null);
		}
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, negativeButtonListener);
		}
		if (title != null) {
			builder.setTitle(title);
		}
		builder.show();
	}

	public static int getNumCores() {
		// Local class to list only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by one or more digits
				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		// listFiles returns null when the directory cannot be listed, so files.length then throws
		// and the catch returns 1.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to a single core
			return 1;
		}
	}


}
