/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: the recognizer listener the app
 * implements.
 */
package com.iflytek.cloud.speech;

public interface RecognizerListener {
	void onVolumeChanged(int volume);

	void onResult(RecognizerResult result, boolean isLast);

	void onEvent(int eventType, int arg1, int arg2, String msg);

	void onError(SpeechError error);

	void onEndOfSpeech();

	void onBeginOfSpeech();
}
