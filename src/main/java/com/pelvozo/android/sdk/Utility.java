/*
 * Static helpers over the default SharedPreferences and the connectivity service: plain string
 * read and write, a 30-second throttle that tells callers when to reload configuration, and a
 * network check.
 */
package com.pelvozo.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Date;

public class Utility {
	
	// Reload the configuration every 30 seconds
	private static final long timeToCache = 30000;

	public static void savePreferenceString(Context ctx, String key, String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getPreferenceString(Context ctx, String key) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A missing key yields an empty string, not null.
		return pref.getString(key, "");
	}
	
	private static void saveTimestamp(Context ctx, long value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("prf_timestamp", value);
		editor.commit();
	}
	
	private static Long getTimestamp(Context ctx) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getLong("prf_timestamp", -1);
	}

	/**
	 * Returns true at most once per 30 seconds and records the current time each time it does, so
	 * the caller that receives true is the one expected to reload. For example, with a stamp at 0
	 * ms, calls at 20000 and 30000 return false and a call at 30001 returns true.
	 */
	public static boolean reloadConfiguration(Context ctx) {
		Date now = new Date();
		long timestamp = getTimestamp(ctx);
		
		// No cache or timeout expired
		if (timestamp == -1 || now.getTime() > (timestamp + timeToCache)) {
			saveTimestamp(ctx, now.getTime());
			return true;
		}
		return false;
	}
	
	public static boolean isConnectionAvailable(Context ctx) {
	    ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    // Requires an active network that is both connected and available; when there is no active
	    // network the result is false.
	    return  activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }
}
