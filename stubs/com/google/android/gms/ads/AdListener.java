/* Stand-in for the Google Mobile Ads SDK's listener: an ad service these machines lack. */
package com.google.android.gms.ads;

public abstract class AdListener {
	/**
	 * Only onAdLoaded here; the SDK's listener has more callbacks.
	 */
	public void onAdLoaded() {
	}
}
