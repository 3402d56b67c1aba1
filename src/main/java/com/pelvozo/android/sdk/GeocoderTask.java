/*
 * Background task that reverse-geocodes each given Location to at most one Address. It caches that
 * address's text, the coordinates, and its country, city, province, zip and region strings through
 * CacheManager for ten minutes. The constructor builds the Geocoder from the AdView's context, and
 * doInBackground then runs off the main thread. A failure on any point is logged through the
 * AdView at Debug level, and the loop moves on to the next point.
 */
package com.pelvozo.android.sdk;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

public class GeocoderTask extends AsyncTask<Location, Void, Long> {

    /**
     * 600,000 ms is ten minutes, the lifetime of every cached location entry.
     */
    public static final int CACHE_KEY_DURATION = 600000;

    AdView mAdView;
    Geocoder geocoder;
    CacheManager cacheManager;

    public GeocoderTask(AdView adView, CacheManager cacheManager)
    {
        super();
        mAdView = adView;
        this.cacheManager = cacheManager;

        geocoder = new Geocoder(mAdView.getContext());
    }

    protected void onPreExecute()
    {
    }

    @Override
    protected Long doInBackground(Location... points)
    {
        int count = points.length;
        long totalSize = 0;

        // All points write to the same keys, so when several points resolve, the last one with an
        // address overwrites the earlier ones.
        for (int i = 0; i< count; ++i)
        {
            try
            {
                List<Address> addresses = geocoder.getFromLocation(points[i].getLatitude(), points[i].getLongitude(), 1);
                if(!addresses.isEmpty())
                {
                    Address address = addresses.get(0);
                    // Address getters can return null, and passing null to SharedPreferences
                    // putString removes that key, while its deadline entry is still written.
                    cacheManager.setString("prf_cache_location_key", address.toString(), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_longitude", Double.toString(points[i].getLongitude()), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_latitude", Double.toString(points[i].getLatitude()), CACHE_KEY_DURATION);

                    cacheManager.setString("prf_cache_location_key_country", address.getCountryName(), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_city", address.getLocality(), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_province", address.getSubAdminArea(), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_zip", address.getPostalCode(), CACHE_KEY_DURATION);
                    cacheManager.setString("prf_cache_location_key_region", address.getAdminArea(), CACHE_KEY_DURATION);
                }
            }
            catch (Throwable t)
            {
                mAdView.logEvent("GeocoderTask.doInBackground: " + t.getLocalizedMessage(), AdView.LogLevel.Debug);
            }
            // Every point attempted is counted, including failures and points with no address, so
            // the result equals points.length.
            totalSize += 1;
        }
        return totalSize;
    }
}
