/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: a recognition result (the
 * stand-in recognizer never produces one).
 */
package com.iflytek.cloud.speech;

public class RecognizerResult {
	private String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
