/*
 * Stand-in for Google Play services (its client libraries need the Play services app, which cannot
 * run here): receives the fused location updates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
