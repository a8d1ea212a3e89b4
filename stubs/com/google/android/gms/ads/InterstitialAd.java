package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's interstitial (no ad network here): an ad is never
 * loaded, and each load reports failure to the listener.
 */
public class InterstitialAd {

	private static final int ERROR_NETWORK = 2;

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(ERROR_NETWORK);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
