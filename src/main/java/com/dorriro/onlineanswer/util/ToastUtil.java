/*
 * Shows short toasts from any thread, reposting off-thread calls to the main looper and cancelling
 * the previous toast first.
 */
package com.dorriro.onlineanswer.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on GlobalVar.appContext from any thread; a new toast replaces the one still showing.
 */
public class ToastUtil {
	private static Toast lastToast;

	public static void toast(final String text) {
		// Off the main thread the same call is posted to it, so the Toast is always made on the
		// looper that shows it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toast(text);
				}
			});
			return;
		}
		// Cancelling first keeps quick successive toasts from queueing up one after another.
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(GlobalVar.appContext.getApplicationContext(), text, Toast.LENGTH_SHORT);
		lastToast.show();
	}

	public static void toast(int resId) {
		toast(GlobalVar.appContext.getString(resId));
	}
}
