/*
 * Activity with empty click and view setup hooks; it sets no layout.
 */
package com.dorriro.onlineanswer.ui;

import android.view.View;

public class SplashActivity extends BaseActivity {

	@Override
	public void onClick(View view) {
		
	}

	@Override
	public void initView() {
		
	}
}
