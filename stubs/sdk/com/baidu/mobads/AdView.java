/*
 * Stand-in for the Baidu ads SDK (banner), which no registry serves: an empty view that loads no
 * ad, reports the failure to its listener on the main thread and never reports a click.
 */
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(final AdViewListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailed("no ad service");
			}
		});
	}
}
