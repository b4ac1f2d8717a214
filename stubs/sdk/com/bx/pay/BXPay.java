/*
 * Stand-in for the BXPay (微派) SMS billing SDK, which no registry serves: no payment can be made
 * here, so every pay answers unpaid ("result" = "fail", no "logCode") to the callback on the
 * main thread. No key, setting or date makes it pay.
 */
package com.bx.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bx.pay.backinf.PayCallback;

import java.util.HashMap;
import java.util.Map;

public class BXPay {

	public BXPay(Context context) {
	}

	public void setDevPrivate(Map<String, String> devPrivate) {
	}

	public void pay(String code, final PayCallback callback) {
		final Map<String, String> result = new HashMap<String, String>();
		result.put("result", "fail");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.pay(result);
			}
		});
	}
}
