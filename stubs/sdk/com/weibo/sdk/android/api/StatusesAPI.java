/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: there is no Weibo service here, so
 * upload posts nothing and reports an error to its listener on the main thread.
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {

	public StatusesAPI(Oauth2AccessToken token) {
	}

	public void upload(String status, String imagePath, String lat, String lon, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new WeiboException("微博服务不可用"));
			}
		});
	}
}
