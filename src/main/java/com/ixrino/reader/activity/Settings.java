package com.ixrino.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixrino.reader.R;

/**
 * Preference screen plus static helpers over the default shared preferences. Keys given as
 * resource ids are resolved with ctx.getString; String keys are used exactly as given.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {
	

	public static final String SHAKE_AMPLITUDE = "SHAKE_AMPLITUDE"; 
	public static final int SHAKE_AMPLITUDE_DEFAULT = 22; 
	public static final String FIRST_START_OVER = "KEY_FIRST_START";
	public static final boolean FIRST_START_OVER_DEFAULT = true;
	public static final int REQ_CODE_FILTER = 711738;

	/**
	 * Shared by all helpers and overwritten on each call. Every method fetches the preferences
	 * fresh and never uses an earlier value of these fields.
	 */
	private static SharedPreferences sharedPref;
	private static SharedPreferences.Editor sharedPrefEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Choosing the calibration entry closes settings and opens calibration. Every click is
		// reported as handled.
		if(preference.getKey().equals(getString(R.string.CALIBRATION))) {
			finish();
			Intent i = new Intent(this, CalibrationActivity.class);
			startActivity(i); 
		}
		return true;
	} 

	/**
	 * get String type preference
	 * @param keyId the key string resource id
	 * @param defValueId the default value string resource id
	 * @param ctx main App context
	 */
	public static String getStringPref(int keyId, int defValueId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		// Both the key name and the default come from string resources.
		return sharedPref.getString(ctx.getString(keyId), ctx.getString(defValueId));
	}

	/**
	 * get String type preference
	 * @param key the VALUE of the key string
	 * @param defValueId the default value string resource id
	 * @param ctx main App context
	 */
	public static String getStringPref(String key, int defValueId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		// The key string is the stored name itself; only the default is looked up as a resource.
		return sharedPref.getString(key, ctx.getString(defValueId));
	}

	/**
	 * get String type preference
	 * @param key the VALUE of the key string
	 * @param defValue the default value 
	 * @param ctx main App context
	 */
	public static String getStringPref(String key, String defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getString(key, defValue);
	}

	/**
	 * get String type preference
	 * @param keyId the key string resource id
	 * @param defValue the default value
	 * @param ctx main App context
	 */
	public static String getStringPref(int keyId, String defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getString(ctx.getString(keyId), defValue);
	}

	/**
	 * get Float preference
	 * @param keyId the key string resource id
	 * @param defValue the default value (float)
	 * @param ctx main App context
	 */
	public static float getFloatPref(int keyId, float defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getFloat(ctx.getString(keyId), defValue);
	}

	/**
	 * get Boolean preference
	 * @param keyId key resource id
	 * @param boolId default boolean resource id
	 * @param ctx main App context
	 */
	public static boolean getBooleanPref(int keyId, int boolId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		// The default comes from a boolean resource, so it follows the current resource
		// configuration.
		return sharedPref.getBoolean(ctx.getString(keyId), ctx.getResources().getBoolean(boolId));
	}

	/**
	 * get Boolean preference
	 * @param key the value of the key string
	 * @param defaultValue default boolean
	 * @param ctx main App context
	 */
	public static boolean getBooleanPref(String key, boolean defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getBoolean(key, defaultValue);
	}

	/**
	 * get Boolean preference
	 * @param keyId key resource id 
	 * @param defValue default boolean 
	 * @param ctx main App context
	 */
	public static boolean getBooleanPref(int keyId, boolean defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getBoolean(ctx.getString(keyId), defValue);
	}

	/**
	 * get LONG preference
	 * @param keyId key resource id
	 * @param defValue default long 
	 * @param ctx main App context
	 */
	public static long getLongPref(int keyId, long defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getLong(ctx.getString(keyId), defValue);
	}

	/**
	 * get LONG preference
	 * @param key value of the key string
	 * @param defValue default long 
	 * @param ctx main App context
	 */
	public static long getLongPref(String key, long defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getLong(key, defValue);
	}

	/**
	 * get INT preference
	 * @param keyId key resource id 
	 * @param defValue default int 
	 * @param ctx main App context
	 */
	public static int getIntPref(int keyId, int defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getInt(ctx.getString(keyId), defValue);
	}
	
	/**
	 * get INT preference
	 * @param key value of the key string
	 * @param defValue default int 
	 * @param ctx main App context
	 */
	public static int getIntPref(String key, int defValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		return sharedPref.getInt(key, defValue);
	}

	/**
	 * set INT pref
	 * @param keyId key resource id 
	 * @param value int 
	 * @param ctx main App context
	 */
	public static void setIntPref(int keyId, int value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(ctx.getString(keyId), value);
		// commit writes to storage before returning. A read right after this call sees the new
		// value.
		sharedPrefEditor.commit();
	}

	/**
	 * set INT pref
	 * @param key value of the key string 
	 * @param value int 
	 * @param ctx main App context
	 */
	public static void setIntPref(String key, int value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(key, value);
		sharedPrefEditor.commit();
	}

	/**
	 * set FLOAT pref
	 * @param keyId key resource id 
	 * @param value float 
	 * @param ctx main App context
	 */
	public static void setFloatPref(int keyId, float value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putFloat(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}

	/**
	 * set BOOLEAN pref
	 * @param keyId key resource id 
	 * @param value boolean 
	 * @param ctx main App context
	 */
	public static void setBooleanPref(int keyId, boolean value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}

	/**
	 * set BOOLEAN pref
	 * @param key value of the key string
	 * @param value boolean 
	 * @param ctx main App context
	 */
	public static void setBooleanPref(String key, boolean value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(key, value);
		// A String key here must equal the resolved text of any resource id used elsewhere for the
		// same preference.
		sharedPrefEditor.commit();
	}

	/**
	 * set String pref
	 * @param keyId key resource id 
	 * @param value String 
	 * @param ctx main App context
	 */
	public static void setStringPref(int keyId, String value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}

	/**
	 * set String type preference
	 * @param key the key string 
	 * @param value String 
	 * @param ctx main App context
	 */
	public static void setStringPref(String key, String value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(key, value);
		sharedPrefEditor.commit();
	}

	/**
	 * set LONG pref
	 * @param keyId key resource id 
	 * @param value long 
	 * @param ctx main App context
	 */
	public static void setLongPref(int keyId, long value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}

	/**
	 * set LONG type preference
	 * @param key the key string 
	 * @param value long 
	 * @param ctx main App context
	 */
	public static void setLongPref(String key, long value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(key, value);
		sharedPrefEditor.commit();
	}
	
	/**
	 * gets the pref idx
	 * @param valuesArrayId static array values
	 * @param prefKeyId we need current preference key string
	 * @param ctx application context
	 * @return index of preference in array
	 */
	public static int getCurrentListPreferenceIdx(int valuesArrayId, int prefKeyId, Context ctx) {

		// -1 means no match. A missing preference reads as null, and equals(null) is false, so it
		// also gives -1. Example: values {"a","b","c"} with "b" saved gives 1.
		int selection = -1;
		String[] valuesArray = ctx.getResources().getStringArray(valuesArrayId);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx) ;
		String value = sharedPref.getString(ctx.getString(prefKeyId), null);
		for (int i = 0; i < valuesArray.length; i++) {
			if(valuesArray[i].equals(value)) {
				selection = i;
				break;
			}
		}
		return selection;
	}

	/**
	 * extract the value of a ListPreference
	 * @param valuesArrayId static array values
	 * @param valueOrder value we need the string representation
	 * @param ctx application context
	 */
	public static String getListPreferenceValue(int valuesArrayId, int valueOrder, Context ctx) {
		// Returns the entry at valueOrder, or null when valueOrder is negative or not below the
		// array length. Position 2 of a three-entry array gives its last value.
		String[] valuesArray = ctx.getResources().getStringArray(valuesArrayId);
		String value = null;
		for (int i = 0; i < valuesArray.length; i++) {
			if (i == valueOrder) {
				value = valuesArray[i];
				break;
			}
		}
		return value;
	} 
	
	/**
	 * get the app market web link
	 * @param ctx the application context
	 * @return string with the market store
	 */
	public static String getMarketWebLinkString(Context ctx) {
		// The link always names this app's own package as the id query parameter, so it points at
		// whichever package is installed.
		String appPackageName = ctx.getPackageName();
		return "http://play.google.com/store/apps/details?id="+ appPackageName;
	}	
}
