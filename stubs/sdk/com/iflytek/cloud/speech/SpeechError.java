/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: the error every call reports.
 */
package com.iflytek.cloud.speech;

public class SpeechError {

	public String getPlainDescription(boolean withCode) {
		return "语音服务不可用";
	}
}
