/*
 * Entry screen of the prize quiz. Its buttons open the winner list, the rules or the quiz stage,
 * and the close button finishes this screen. Each id registered in initView has a matching case in
 * onClick.
 */
package com.dorriro.onlineanswer.ui;

import android.content.Intent;
import android.view.View;

import com.dorriro.onlineanswer.R;

public class AwardsGameActivity extends BaseActivity{

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.top_close:
			this.finish();
			break;
		case R.id.winner_list:
			startActivity(new Intent(this, AwardsResultActivity.class));
			break;
		case R.id.instructions:
			startActivity(new Intent(this, AwardsInstructionsActivity.class));
			break;
		case R.id.start_game:
			startActivity(new Intent(this, AwardsStageActivity.class));
			break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_awards_game);
		listenClickOnView(R.id.top_close);
		listenClickOnView(R.id.start_game);
		listenClickOnView(R.id.winner_list);
		listenClickOnView(R.id.instructions);
	}

}
