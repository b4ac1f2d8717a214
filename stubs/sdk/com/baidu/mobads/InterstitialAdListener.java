/*
 * Stand-in for the Baidu ads SDK, which no registry serves: the interstitial listener, with the
 * callbacks the app overrides.
 */
package com.baidu.mobads;

public interface InterstitialAdListener {
	void onAdDismissed();

	void onAdFailed(String reason);

	void onAdPresent();

	void onAdReady();
}
