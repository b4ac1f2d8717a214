package com.dorriro.onlineanswer.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载对话框: a spinner with a message, or with setProgressStyle(STYLE_HORIZONTAL) a percent bar
 * fed by setProgress.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}
}
