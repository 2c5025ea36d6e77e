// Stand-in for the ad SDK's AdListener (no registry serves the SDK here): the callbacks MainActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
