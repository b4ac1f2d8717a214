/*
 * Shows the prize-quiz rules by rendering the instructions string resource through Html.fromHtml,
 * so tags in that string become styled text; close finishes the screen.
 */
package com.dorriro.onlineanswer.ui;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorriro.onlineanswer.R;

public class AwardsInstructionsActivity extends BaseActivity{
	TextView contentV;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.top_close:
			this.finish();
			break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_awards_instru);
		contentV = (TextView)findViewById(R.id.content);
		contentV.setText(Html.fromHtml(getResources().getString(R.string.instructions)));
		listenClickOnView(R.id.top_close);
	}

}
