/*
 * Stand-in for the Google Mobile Ads SDK's banner: an ad service these machines lack. No ad server
 * is here, so loadAd reports a loaded ad on the main looper. As in the SDK, a unit id is set once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The size is ignored; the SDK keeps it.
	 */
	public void setAdSize(AdSize size) {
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
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdLoaded();
			}
		});
	}
}
