/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: there is no speech service here,
 * so startListening reports an error to the listener on the main thread; cancel drops a report
 * not yet delivered.
 */
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
	private Handler handler = new Handler(Looper.getMainLooper());

	public static SpeechRecognizer createRecognizer(Context context) {
		return new SpeechRecognizer();
	}

	public void setParameter(String key, String value) {
	}

	public void startListening(final RecognizerListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new SpeechError());
			}
		});
	}

	public void stopListening() {
	}

	public void cancel() {
		handler.removeCallbacksAndMessages(null);
	}
}
