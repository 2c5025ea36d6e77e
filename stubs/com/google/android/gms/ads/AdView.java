// Stand-in for the ad SDK's banner view (no registry serves the SDK here). There is no ad server:
// every load is answered with no fill, so the banner never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// Fails every load; the SDK requests one.
		adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
