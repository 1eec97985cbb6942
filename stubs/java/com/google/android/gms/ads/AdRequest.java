/*
 * Stand-in for Google's mobile ads SDK (an ad service, not rebuilt here): a request for an ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
