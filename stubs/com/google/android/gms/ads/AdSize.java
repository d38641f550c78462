/* Stand-in for the Google Mobile Ads SDK's ad size: an ad service these machines lack. */
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * No dimensions here; the SDK's BANNER is 320x50.
	 */
	public static final AdSize BANNER = new AdSize();
}
