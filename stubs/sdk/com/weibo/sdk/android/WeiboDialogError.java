/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: a failed sign-in.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	public WeiboDialogError(String message) {
		super(message);
	}
}
