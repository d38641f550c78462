/*
 * Stand-in for the Google Mobile Ads SDK's interstitial: an ad service these machines lack. No ad
 * server is here, so loadAd reports a loaded ad on the main looper; show records the display. As in
 * the SDK, a unit id is set once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;
	public boolean shown;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		if (adUnitId != null) throw new IllegalStateException("unit id already set");
		adUnitId = id;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only sets flags; the SDK shows the ad full-screen.
	 */
	public void show() {
		if (loaded) {
			loaded = false;
			shown = true;
		}
	}
}
