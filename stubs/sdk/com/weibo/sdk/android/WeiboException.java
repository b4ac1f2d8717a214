/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: a failed Weibo request.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
