/*
 * Builds device and app statistics for a Google Form response endpoint. getFormUrl gives the
 * endpoint, and getFormData fills one FormField per form entry and returns them in a fixed order.
 * setContext must be called first, because getFormData reads the static context for the telephony
 * service, preferences and package info. The FormField objects are shared static instances, and
 * each call overwrites their values, so lists returned by earlier calls change too.
 */
package com.ixrino.net.forms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixrino.reader.C;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReaderFormData implements IFormData {

	private final static String form_url =
			"https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse";
	// Form entry ids of the individual stat fields
	private final static FormField ff_brand =
			new FormField("entry.589716878", "");
	private final static FormField ff_model =
			new FormField("entry.1139169421", "");
	private final static FormField ff_imei =
			new FormField("entry.324322469", "");
	
	private final static FormField ff_country =
				new FormField("entry.937323300", "");
	private final static FormField ff_deflocale =
				new FormField("entry.1944194354", "");

	private final static FormField ff_ttslocale =
			new FormField("entry.1738615814", "");	
	private final static FormField ff_readmode =
				new FormField("entry.1007463784", "");
	private final static FormField ff_firstinstall =
				new FormField("entry.107346024", "");	
	
	
	/**
	 * Static, so one setContext call serves every instance, and a later call replaces it for all
	 * of them.
	 */
	private static Context context;
	
	@Override
	public List<FormField> getFormData() {
				
		// The list is new on each call, but its elements are the static fields above, not copies.
		List<FormField> fields = new ArrayList<FormField>();
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		ff_brand.setStatData(Build.MANUFACTURER);
		fields.add(ff_brand);
		
		// For example, model X on a device where getNumCores returns 4 gives "X (C 4)".
		ff_model.setStatData(Build.MODEL+" (C "+Utils.getNumCores()+")");
		fields.add(ff_model);
		
		ff_imei.setStatData(tm.getDeviceId());
		fields.add(ff_imei);

		// The ISO code comes first, then the operator name in parentheses. String concatenation
		// turns a null part into the text "null".
		ff_country.setStatData(tm.getSimCountryIso()+" ("+tm.getSimOperatorName()+")");
		fields.add(ff_country);
		
		ff_deflocale.setStatData(Locale.getDefault().getLanguage());
		fields.add(ff_deflocale);
		
		// The second argument is the fallback string handed to Settings for this key.
		ff_ttslocale.setStatData(Settings.getStringPref(
				C.PrefKey.LAST_TTS_LANG, "* tts_lang *",context));
		fields.add(ff_ttslocale);
		
		// The boolean is sent as the text "true" or "false", with false passed as the fallback.
		ff_readmode.setStatData(Boolean.toString(
				Settings.getBooleanPref(C.PrefKey.MODE_SHAKE, false, context)));
		fields.add(ff_readmode);
		
		Date firstInstallTime = new Date();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					"com.ixrino.reader", PackageManager.GET_PERMISSIONS);
			firstInstallTime = new Date(info.firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			// keep the current time as install time
		}
		// HH is the 24-hour clock, so 14:05 shows as (14:05). The default time zone applies.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy (HH:mm)");
		// The result puts the month first, then the day, then the four-digit year.
		ff_firstinstall.setStatData(format.format(firstInstallTime));
		fields.add(ff_firstinstall);
		
		return fields;
	}
	
	@Override
	public void setContext(Context ctx) {
		// This writes the static field, so it affects every instance.
		context = ctx;
	}
	
	@Override
	public String getFormUrl() {
		return form_url;
	}
	
}
