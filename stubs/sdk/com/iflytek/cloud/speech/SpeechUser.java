/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: there is no speech cloud here,
 * so login reports an error to its listener on the main thread.
 */
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUser {
	private static SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public void login(Context context, String name, String password, String params, final SpeechListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCompleted(new SpeechError());
			}
		});
	}
}
