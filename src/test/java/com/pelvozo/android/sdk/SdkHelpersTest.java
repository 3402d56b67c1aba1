/*
 * Robolectric tests of the SDK helpers, all working on the app's default shared preferences.
 * CacheManager keeps typed values with an expiry time stored beside each one. Utility saves
 * preference strings, throttles configuration reloads and checks connectivity. GeocoderTask looks
 * locations up and caches the address it finds. Robolectric gives every test a fresh application,
 * so each test starts with empty preferences, which the missing-key and first-reload checks rely
 * on.
 */
package com.pelvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final CacheManager cache = new CacheManager(context);

	private static Location location(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void cacheTellsFreshValuesFromStaleOrMissingOnes() {
		long before = System.currentTimeMillis();
		cache.setLong("long", 7L, 60000);
		cache.setBoolean("boolean", true, 60000);
		cache.setFloat("float", 2.5f, 60000);
		cache.setInt("int", 3, 60000);
		cache.setString("string", "s", 60000);
		for (String key : new String[] {"long", "boolean", "float", "int", "string"}) {
			assertTrue(key, cache.ContainsNotExpiredElement(key));
		}
		assertEquals(7L, cache.getLong("long"));
		assertTrue(cache.getBoolean("boolean"));
		assertEquals(2.5f, cache.getFloat("float"), 0f);
		assertEquals(3, cache.getInt("int"));
		assertEquals("s", cache.getString("string"));

		// A duration of -1 puts the expiry just before the write time, so the entry is stale at
		// once, yet getString still hands back the stored value.
		cache.setString("stale", "old", -1);
		assertFalse(cache.ContainsNotExpiredElement("stale"));
		assertEquals("old", cache.getString("stale"));
		// A key written straight to the preferences, with no CacheManager_Duration_ entry beside
		// it, does not count as a fresh cache element.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("plain", "p").commit();
		assertFalse(cache.ContainsNotExpiredElement("plain"));
		assertFalse(cache.ContainsNotExpiredElement("missing"));

		cache.setString("default", "d");
		// The expiry is an absolute time in milliseconds, stored under CacheManager_Duration_ plus
		// the key; for a write at time t with no duration it is t + DEFAULT_CACHE_DURATION.
		long expiry = PreferenceManager.getDefaultSharedPreferences(context).getLong("CacheManager_Duration_default", 0);
		assertTrue(expiry >= before + CacheManager.DEFAULT_CACHE_DURATION
				&& expiry <= System.currentTimeMillis() + CacheManager.DEFAULT_CACHE_DURATION);
	}

	@Test
	public void cacheGettersAnswerDefaultsForAMissingKey() {
		// Each getter has its own answer for a missing key: -1 for long and int, false for
		// boolean, 1 for float and null for a string.
		assertEquals(-1L, cache.getLong("missing"));
		assertFalse(cache.getBoolean("missing"));
		assertEquals(1f, cache.getFloat("missing"), 0f);
		assertEquals(-1, cache.getInt("missing"));
		assertNull(cache.getString("missing"));
	}

	@Test
	public void preferenceStringsRoundTrip() {
		Utility.savePreferenceString(context, "key", "value");
		assertEquals("value", Utility.getPreferenceString(context, "key"));
		assertEquals("", Utility.getPreferenceString(context, "missing"));
	}

	@Test
	public void reloadConfigurationOpensEveryThirtySeconds() {
		// With no prf_timestamp yet, the first call answers true; every true answer restarts the
		// window, so the call right after it answers false.
		assertTrue(Utility.reloadConfiguration(context));
		assertFalse(Utility.reloadConfiguration(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("prf_timestamp", System.currentTimeMillis() - 29000).commit();
		// The window ends between 29 and 31 seconds: a timestamp 29 s old still blocks a reload,
		// and one 31 s old allows it.
		assertFalse(Utility.reloadConfiguration(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("prf_timestamp", System.currentTimeMillis() - 31000).commit();
		assertTrue(Utility.reloadConfiguration(context));
		assertFalse(Utility.reloadConfiguration(context));
	}

	@Test
	public void connectionIsAvailableOnlyWithAConnectedNetwork() {
		assertTrue(Utility.isConnectionAvailable(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Utility.isConnectionAvailable(context));
	}

	@Test
	public void geocoderTaskCachesTheAddressForTenMinutesAndCountsEachLocation() throws Exception {
		Address address = new Address(Locale.ITALY);
		address.setCountryName("Italia");
		address.setLocality("Milano");
		address.setSubAdminArea("MI");
		address.setPostalCode("20121");
		address.setAdminArea("Lombardia");
		GeocoderTask task = new GeocoderTask(new AdView(context, "21", "mpo", "mpt"), cache);
		shadowOf(task.geocoder).setFromLocation(Collections.singletonList(address));
		long before = System.currentTimeMillis();
		// The result counts the locations handed in, two here.
		assertEquals(2L, (long) task.execute(location(1, 2), location(45.46, 9.19)).get());

		assertEquals(address.toString(), cache.getString("prf_cache_location_key"));
		// The cached coordinates come from the last location, 45.46 and 9.19, not from the first
		// one.
		assertEquals("45.46", cache.getString("prf_cache_location_key_latitude"));
		assertEquals("9.19", cache.getString("prf_cache_location_key_longitude"));
		assertEquals("Italia", cache.getString("prf_cache_location_key_country"));
		assertEquals("Milano", cache.getString("prf_cache_location_key_city"));
		assertEquals("MI", cache.getString("prf_cache_location_key_province"));
		assertEquals("20121", cache.getString("prf_cache_location_key_zip"));
		assertEquals("Lombardia", cache.getString("prf_cache_location_key_region"));
		// The region entry's expiry, bounded by the times around the call, shows the task writes
		// it with CACHE_KEY_DURATION.
		long expiry = PreferenceManager.getDefaultSharedPreferences(context).getLong("CacheManager_Duration_prf_cache_location_key_region", 0);
		assertTrue(expiry >= before + GeocoderTask.CACHE_KEY_DURATION && expiry <= System.currentTimeMillis() + GeocoderTask.CACHE_KEY_DURATION);
	}

	@Test
	public void geocoderTaskLogsAFailedLookupAndStillCountsIt() throws Exception {
		AdView adView = new AdView(context, "21", "mpo", "mpt");
		// At Debug level the AdView logs the failed lookup, which the test reads back from
		// ShadowLog under the AdView tag.
		adView.setLogLevel(AdView.LogLevel.Debug);
		GeocoderTask task = new GeocoderTask(adView, cache);
		// The geocoder refuses a latitude out of range.
		assertEquals(1L, (long) task.execute(location(91, 2)).get());
		assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.startsWith("GeocoderTask.doInBackground: "));
		// A failed lookup still counts toward the result but caches no address.
		assertFalse(cache.ContainsNotExpiredElement("prf_cache_location_key"));
	}
}
