/*
 * Stand-in for Google Play services (its client libraries need the Play services app, which cannot
 * run here): the fused location provider, handing on to Android's LocationManager. High accuracy
 * asks the GPS provider, the other priorities the network provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class FusedLocationProviderApi {
	private final HashMap<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener androidListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		String provider = (request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager(client).requestLocationUpdates(provider, request.mInterval, 0, androidListener, looper);
		mListeners.put(listener, androidListener);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener androidListener = mListeners.remove(listener);
		if (androidListener != null)
			locationManager(client).removeUpdates(androidListener);
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
