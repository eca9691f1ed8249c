/*
 * Captures the device's country, language and whole-hour time-zone offset once, in the
 * constructor, and exposes them as three Kv pairs under the names in Key. The locale comes from
 * the system configuration settings and falls back to Locale.getDefault when that read fails or
 * yields no locale.
 */
package com.tellanix.ghomelog.model;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.TextUtils;

import com.tellanix.ghomelog.Kv;
import com.tellanix.ghomelog.Kvable;
import com.tellanix.ghomelog.util.GHomeSDKClientLog;
import com.tellanix.ghomelog.util.ToString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 其它信息
 */
public class MiscInfo implements Kvable {

	public String country;//国家
	public String language;//语言
	public int time_zone;//时区

	/*** Constant ***/
	private static final String TAG = "MiscInfo";


	public MiscInfo(Context context) {

		// Index 0 of the returned array is the country and index 1 the language.
		String[] countryAndLanguage = getCountryAndLanguage(context);
		this.country = countryAndLanguage[0];
		this.language = countryAndLanguage[1];
		this.time_zone = getTimeZone(context);
	}	
	
	public static String[] getCountryAndLanguage(Context context) {
		String[] countryAndLanguage = new String[2];
		try {
			Locale locale = getLocaleFromUserConfig(context);
			countryAndLanguage[0] = locale.getCountry();
			countryAndLanguage[1] = locale.getLanguage();
			// Empty codes become "Unknown"; if an exception is thrown before these checks, the
			// slots stay null.
			if (TextUtils.isEmpty(countryAndLanguage[0])) {
				countryAndLanguage[0] = "Unknown";
			}

			if (TextUtils.isEmpty(countryAndLanguage[1])) {
				countryAndLanguage[1] = "Unknown";
			}

		} catch (Exception e) {
			GHomeSDKClientLog.e(TAG, "error in getLocaleInfo",e);
		}

		return countryAndLanguage;
	}

	private static Locale getLocaleFromUserConfig(Context context) {
		Locale locale = null;
		try {
			Configuration config = new Configuration();
			// Defaults are set first so the configuration holds values for anything the settings
			// read does not fill.
			config.setToDefaults();
			Settings.System.getConfiguration(context.getContentResolver(), config);
			locale = config.locale;
		} catch (Exception e) {
			GHomeSDKClientLog.e(TAG, "fail to read user config locale");
		}
		
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}	

	public static int getTimeZone(Context context) {
		try {
			Calendar cal = Calendar.getInstance(getLocaleFromUserConfig(context));
			TimeZone tz = cal.getTimeZone();      
			// Integer division of the raw offset in milliseconds ignores daylight saving and
			// truncates toward zero: +5:30 is 19,800,000 ms giving 5, and -3:30 gives -3.
			return tz.getRawOffset() / (60 * 60 * 1000); 
		} catch (Exception e) {
			GHomeSDKClientLog.i(TAG, "error in getTimeZone",e);
			// Any exception reports an offset of 8.
			return 8;
		}
	}

	public static final class Key {
		public static final String country = "country";
		public static final String language = "language";
		public static final String time_zone = "time_zone";
	}

	@Override
	public List<Kv> toKvList() {
		ArrayList<Kv> kvs = new ArrayList<Kv>();
		kvs.add(new Kv(Key.country, country));
		kvs.add(new Kv(Key.language, language));
		kvs.add(new Kv(Key.time_zone, time_zone));
		return kvs;
	}

	@Override
	public String toString() {
		return ToString.of(this);
	}
	
}
