/*
 * Shows the achievement list. The task definitions come from a copy cached by PreferencesUtil, or
 * from the server when nothing is cached, and the fetched copy is then cached. They are used to
 * build the list adapter. Only after that adapter exists does reqAchievement fetch the user's own
 * achievement values, pass them to the adapter and show their sum.
 */
package com.dorriro.onlineanswer.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.ui.adapter.AchivListAdapter;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementActivity extends BaseActivity {
	ListView listV;
	AchivListAdapter mAdapter;
	TextView totalAchV;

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
		setContentView(R.layout.achievement);
		listV = (ListView)findViewById(R.id.list);
		totalAchV = (TextView)findViewById(R.id.total_achievement);
		
		listenClickOnView(R.id.top_close);
		
		String achStr = PreferencesUtil.getAchievement();
		// Null means nothing is cached yet; the fetched array is saved so later opens skip this
		// request.
		if (achStr == null) {
			RequestFactory.post(RequestFactory.URL_GET_TASK, null, 
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							JSONArray data = (JSONArray) getRespData(json);
							PreferencesUtil.saveAchievement(data);
							mAdapter = new AchivListAdapter(AchievementActivity.this, data);
							listV.setAdapter(mAdapter);
							
							reqAchievement();
						}
					});
		} else {
			// If the cached text fails to parse, no adapter is set and reqAchievement is never
			// called.
			try {
				mAdapter = new AchivListAdapter(this, new JSONArray(achStr));
				listV.setAdapter(mAdapter);
				
				reqAchievement();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs mAdapter set first because it calls setUserData on it; both callers invoke it right
	 * after setAdapter.
	 */
	private void reqAchievement(){
		RequestFactory.post(RequestFactory.URL_GET_ACHIEVEMENT, new RequestParams("userid", GlobalVar.userId), 
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						JSONArray data = (JSONArray) getRespData(json);

						// An empty array leaves both the list and the total text unchanged.
						if (data.length() > 0) {
							mAdapter.setUserData(data);
							int total = 0;
							try {
								// Sums the value field of each entry and skips entries without
								// one; values 10 and 5 plus one entry lacking value give 15.
								for (int i=0; i<data.length(); i++){
									JSONObject jobj = data.getJSONObject(i);
									if (jobj.has("value")){
										total += jobj.getInt("value");
									}
								}
								totalAchV.setText("当前成就值：" + total);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	};
}
