/*
 * Stand-in for the Baidu ads SDK (interstitial), which no registry serves: loadAd loads nothing
 * and reports the failure to the listener on the main thread; there is never an ad to show.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private InterstitialAdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailed("no ad service");
				}
			});
		}
	}

	public void showAd(Activity activity) {
	}
}
