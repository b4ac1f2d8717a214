/*
 * Shows the static about screen from its layout; the one handled tap, the top close button,
 * finishes the activity.
 */
package com.dorriro.onlineanswer.ui;

import android.view.View;

import com.dorriro.onlineanswer.R;

public class AboutUsActivity extends BaseActivity{

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.top_close:
			this.finish();
			break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.about_us);
		
		listenClickOnView(R.id.top_close);
	}

}
