/*
 * Stand-in for Google's mobile ads SDK (an ad service, not rebuilt here): there is no ad network,
 * so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
