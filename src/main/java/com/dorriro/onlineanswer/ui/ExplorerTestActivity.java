/*
 * Screen whose entire content is a MyView built in initView; clicks do nothing.
 */
package com.dorriro.onlineanswer.ui;

import android.view.View;

import com.dorriro.onlineanswer.ui.view.MyView;

public class ExplorerTestActivity extends BaseActivity {

	MyView mView;
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void initView() {
		mView = new MyView(this);
		setContentView(mView);
	}

}
