/*
 * Shows a full-screen popup that fetches a member list over HTTP for the local user and displays
 * it as a list with a fight button per row for sending a challenge. The request starts in the
 * constructor. On success the list replaces the loading view, and the socket connection is taken
 * from ProtocalManager for later challenges. Failed requests are retried up to a fixed count, and
 * challenges are throttled by a time stamp shared across all instances.
 */
package com.dorriro.onlineanswer.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.mina.ServerConn;
import com.dorriro.onlineanswer.ui.adapter.MembsAdapter;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersPopUp extends PopupWindow implements View.OnClickListener {
	
	View loadingV;
	ListView listV;
	MembsAdapter mAdapter;
	ServerConn sc;
	/**
	 * Counts failed requests. `reqData` refuses once this reaches 4, so at most four requests are
	 * made: the first one plus three retries.
	 */
	int retryCnt=0;
	/**
	 * Minimum gap between challenges: 1000 * 10 = 10000 ms.
	 */
	public static final long CHALLENGE_DELTA = 1000*10;
	 /**
	  * Static, so the throttle applies across popups. A challenge 7 s after the last one from any
	  * instance is refused.
	  */
	 static long lastChanTime = 0;
	public MembersPopUp(Context context) {
		super(context);

		View contentView = LayoutInflater.from(context).inflate(R.layout.members, null);
		setContentView(contentView);

		// 设置弹出窗体的背景
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_bg));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.AnimationScale);
		
		loadingV = contentView.findViewById(R.id.loading);
		listV = (ListView) contentView.findViewById(R.id.memb_list);
		View topClose = contentView.findViewById(R.id.top_close);
		topClose.setOnClickListener(this);
		mAdapter = new MembsAdapter(context);
		// The adapter's fight buttons call back into `onClick`, carrying their row position as the
		// view tag.
		mAdapter.setFightListener(this);
		listV.setAdapter(mAdapter);
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(false);
		reqData();
	}
	
	private void reqData(){
		if(retryCnt>=4) return;
		RequestParams rParam = new RequestParams();
		rParam.put("userid", ""+GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_MEMBER_LIST,rParam,
				new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(JSONObject json) {
						// A reply without a data key leaves the loading view showing and sc unset.
						if(json.has("data")){
							sc = ProtocalManager.getInstance().sc;
							try {
								JSONArray data = json.getJSONArray("data");
								setData(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					@Override
					protected void handleFailureMessage(Throwable e,
							String responseBody) {
						super.handleFailureMessage(e, responseBody);
						// Raising the count before each retry is what ends the retry chain after
						// four failures.
						retryCnt++;
						reqData();
					}
		});
	}
	
	public void setData(JSONArray json){
		mAdapter.setData(json);
		listV.setVisibility(View.VISIBLE);
		loadingV.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.top_close:
			this.dismiss();
			break;
		case R.id.fight://挑战
			long curTime=System.currentTimeMillis();
			if((curTime-lastChanTime)<CHALLENGE_DELTA){
				ToastUtil.toast("挑战过于频繁，请稍后再试");
				return;
			}
			// The tag must be the Integer row index set by the adapter, and it selects the same
			// row from `getItem`.
			int pos = (Integer)v.getTag();
			JSONObject data = mAdapter.getItem(pos);
			try {
				ToastUtil.toast("已向"+data.getString("nickname")+"发出挑战，请稍等对方回应");
				MembersPopUp.this.dismiss();
				sc.challege(data.getInt("userid"),data.getString("username"));
				// The time stamp is saved only after the challenge is sent without a JSON error,
				// so a failed attempt does not start the wait.
				lastChanTime=curTime;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
