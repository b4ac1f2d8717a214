/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: the login listener the app
 * implements.
 */
package com.iflytek.cloud.speech;

import android.os.Bundle;

public interface SpeechListener {
	void onEvent(int eventType, Bundle params);

	void onData(byte[] data);

	void onCompleted(SpeechError error);
}
