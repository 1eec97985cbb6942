/*
 * Stand-in for Google's mobile ads SDK (an ad service, not rebuilt here): hears what became of an
 * ad view's requests.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
