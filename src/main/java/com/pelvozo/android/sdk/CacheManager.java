/*
 * Stores typed values in the app's default SharedPreferences, each with an expiry time. Every
 * setter writes the value under its key, plus a companion long under a prefixed key that holds now
 * plus the given duration in milliseconds. ContainsNotExpiredElement checks both entries, but the
 * getters read the value alone and ignore expiry, so a caller that needs freshness must check it
 * first. Each getter has its own fallback for a missing key.
 */
package com.pelvozo.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class CacheManager
{
    /**
     * Prepended to a key to name its deadline entry, so the value and its deadline share one
     * preferences file without clashing.
     */
    private static final String CACHE_DURATION_PREFIX = "CacheManager_Duration_";
    /**
     * 1,200,000 ms is 20 minutes; the two-argument setString uses it.
     */
    public static final int DEFAULT_CACHE_DURATION = 1200000;

    final Context context;
    final SharedPreferences preferences;

    public CacheManager(final Context context)
    {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean ContainsNotExpiredElement(String key)
    {
        if (!preferences.contains(key))
        {
            return false;
        }

        Date now = new Date();
        long timestamp = preferences.getLong(CACHE_DURATION_PREFIX + key, -1);
        // A key counts as fresh only while now is at or before its stored deadline: a deadline of
        // 1000 passes at time 1000 and fails at 1001. A key that is present but has no deadline
        // entry reads -1 and counts as expired.
        return !(timestamp == -1 || now.getTime() > timestamp);
    }

    public long getLong(String key)
    {
        return preferences.getLong(key, -1);
    }

    public void setLong(String key, long val, long duration)
    {
        Date now = new Date();
        // A duration of 0 makes the deadline equal to now, so the entry expires on the next
        // millisecond.
        long timestamp = now.getTime() + duration;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(CACHE_DURATION_PREFIX + key, timestamp);
        editor.putLong(key, val);
        // Both puts go through one editor, and commit writes them synchronously, so the value and
        // its deadline are stored together before the setter returns.
        editor.commit();
    }

    public boolean getBoolean(String key)
    {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean val, long duration)
    {
        Date now = new Date();
        long timestamp = now.getTime() + duration;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(CACHE_DURATION_PREFIX + key, timestamp);
        editor.putBoolean(key, val);
        editor.commit();
    }

    public float getFloat(String key)
    {
        // A missing float reads as 1, unlike the -1 returned for a missing long or int and the
        // false returned for a missing boolean.
        return preferences.getFloat(key, 1f);
    }

    public void setFloat(String key, float val, long duration)
    {
        Date now = new Date();
        long timestamp = now.getTime() + duration;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(CACHE_DURATION_PREFIX + key, timestamp);
        editor.putFloat(key, val);
        editor.commit();
    }
    
    public int getInt(String key)
    {
        return preferences.getInt(key, -1);
    }

    public void setInt(String key, int val, long duration)
    {
        Date now = new Date();
        long timestamp = now.getTime() + duration;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(CACHE_DURATION_PREFIX + key, timestamp);
        editor.putInt(key, val);
        editor.commit();
    }

    public String getString(String key)
    {
        return preferences.getString(key, null);
    }

    public String getString(String key, String value)
    {
        return preferences.getString(key, value);
    }

    public void setString(String key, String value) {
        setString(key, value, DEFAULT_CACHE_DURATION);
    }

    public void setString(String key, String value, long duration)
    {
        Date now = new Date();
        long timestamp = now.getTime() + duration;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(CACHE_DURATION_PREFIX + key, timestamp);
        editor.putString(key, value);
        editor.commit();
    }
}
