package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's listener (no ad network here): only what PicActivity
 * overrides.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
