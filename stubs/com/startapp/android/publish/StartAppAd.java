package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the StartApp ad SDK (no ad network here): it shows nothing.
 */
public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onBackPressed() {
	}
}
