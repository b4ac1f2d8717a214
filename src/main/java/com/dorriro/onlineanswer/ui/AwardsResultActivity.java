/*
 * Shows the latest winner list of the prize quiz and the current user's place in it. initView
 * posts the user id to the winner-list URL. The response replaces the shared array field,
 * refreshes the anonymous adapter and sets rank to the user's index. That index then drives the
 * result text, the claim button and the share text. Claiming either offers the profile screen for
 * the avatar prize or asks for a phone number, which submitMobile sends and writes into the user's
 * row. showMyScore separately fetches the user's past rounds into a dialog.
 */
package com.dorriro.onlineanswer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ScreenShot;
import com.dorriro.onlineanswer.util.ShareTool;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardsResultActivity extends BaseActivity {
	
	ListView mListV;
	TextView resultTextV;
	TextView shareV;
	TextView dateV;
	LayoutInflater mInflater;
	Context mContext;
	
	/**
	 * Winner rows in rank order; it starts empty so the adapter reports zero rows until the
	 * response replaces it.
	 */
	JSONArray array = new JSONArray();
	/**
	 * One decimal with no forced leading digit: 12.345 gives "12.3", 0.5 gives ".5".
	 */
	DecimalFormat df = new DecimalFormat("#.0");
	/**
	 * Zero-based index of the current user in array; it starts at -1 and stays -1 when the user is
	 * not listed.
	 */
	int rank = -1;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.top_close:
			this.finish();
			break;
		case R.id.get:
			// Indexes 20 and above, the avatar tier in getAwardsStr, get a confirmation that can
			// open ProfileActivity. Lower indexes are phone-credit prizes and need a number.
			// initView makes the button visible only for indexes 0 to 49.
			if (rank >= 20){
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
	           	builder.setTitle("提示")
	           		.setMessage("领取成功，您可以去个人中心尝试修改头像啦！")
	           		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(AwardsResultActivity.this, ProfileActivity.class));
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
	           		.create().show();
			}else{
				final EditText inputV = new EditText(this);

				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
	           	builder.setTitle("请输入手机号，以便为您充值")
	           		.setView(inputV)
	           		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String mobile = inputV.getText().toString().trim();
							// The input is trimmed, so blank or space-only text only shows a
							// toast; any other text is sent as is.
							if (mobile.length() == 0){
								ToastUtil.toast("手机号码不能为空");
							}else{
								submitMobile(mobile);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
	           		.create().show();
			}
			break;
		case R.id.myScore:
			showMyScore();
			break;
		case R.id.share:
			// 先截屏
			File screenshot = ScreenShot.shoot(this);
			// 分享
			String awardsStr = getAwardsStr(rank);
			// The message names the prize for the current rank and links the download page under
			// URL_SERVER; the screenshot taken just before goes along through ShareTool.
			String content = "我在全民答题游戏中智力出众，获得" + awardsStr + "奖励。一起来玩吧，应用市场搜索‘全民答题’或者直接下载：" + RequestFactory.URL_SERVER + "/download.html";
			ShareTool.share(content, screenshot);
			break;
		}
		
	}
	
	/**
	 * getCount reads the array field on each call, so replacing array and calling
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder vHolder;
			// View-holder reuse: a new row inflates the layout and caches its child views in the
			// tag, and a recycled row reads them back.
			if (view == null){
				view = mInflater.inflate(R.layout.winner_list_item, null);
				vHolder = new ViewHolder();
				vHolder.rankV = (TextView)view.findViewById(R.id.rank);
				vHolder.avatorV = (ImageView)view.findViewById(R.id.avator);
				vHolder.usernameV = (TextView)view.findViewById(R.id.username);
				vHolder.awardsV = (TextView)view.findViewById(R.id.awards);
				vHolder.mobileV = (TextView)view.findViewById(R.id.mobile);
				vHolder.timecostV = (TextView)view.findViewById(R.id.timecost);
				view.setTag(vHolder);
			}else{
				vHolder = (ViewHolder)view.getTag();
			}
			
			vHolder.rankV.setText("第" + (position+1) + "名");
			
			String awardsStr = "";
			// Prize tiers by zero-based position: 0 gets 100, 1 to 4 get 50, 5 to 9 get 20, 10 to
			// 19 get 10, 20 to 49 a prop, and 50 or more an empty label.
			if (position == 0) {
				awardsStr += "100元";
			} else if (position < 5){
				awardsStr += "50元";
			} else if (position < 10){
				awardsStr += "20元";
			} else if (position < 20){
				awardsStr += "10元";
			} else if (position < 50){
				awardsStr += "道具";
			}
			vHolder.awardsV.setText(awardsStr);
			
			try {
				JSONObject jsonObject = getItem(position);
				
				int userId = jsonObject.getInt("userid");
				// Both colors are set explicitly because a recycled row keeps the color of its
				// earlier use; the current user's name is gold.
				if (userId == GlobalVar.userId) {
					vHolder.usernameV.setTextColor(mContext.getResources().getColor(R.color.golden));
				} else {
					vHolder.usernameV.setTextColor(mContext.getResources().getColor(R.color.white));
				}

				vHolder.usernameV.setText(jsonObject.getString("nickname"));
				if (jsonObject.has("mobile")) {
					String mobile = jsonObject.getString("mobile");
					// Numbers of seven or more characters keep the first three and last four
					// around "***", so 12345678901 becomes 123***8901; shorter ones show
					// unchanged.
					if (mobile.length() >= 7) {
						mobile = mobile.substring(0, 3) + "***" + mobile.substring(mobile.length()-4, mobile.length());
					}
					vHolder.mobileV.setText(mobile);
				} else {
					vHolder.mobileV.setText("未领取");
				}

				if (jsonObject.has("ctimecost")) {
					// ctimecost is divided by 1000 and shown as seconds, so 12345 shows as
					// "12.3秒".
					float time = jsonObject.getInt("ctimecost") / 1000f;
					vHolder.timecostV.setText(df.format(time) + "秒");
					// When the time equals AwardsStageActivity.TOTAL_TIME and rightNum is present,
					// the cell shows the right-answer count instead of the time.
					if (time == AwardsStageActivity.TOTAL_TIME) {
						if (jsonObject.has("rightNum")) {
							vHolder.timecostV.setText(jsonObject.getInt("rightNum")
									+ "题");
						}
					}
				}

				int icon = jsonObject.getInt("icon");

				// An icon of -1 means a custom avatar that ImageLoader loads from URL_AVATAR_PATH
				// plus cusIcon; any other value picks a built-in avatar from ImgResManager.
				if (icon != -1) {
					vHolder.avatorV.setImageBitmap(ImgResManager.getAvatar(icon));
				} else {
					ImageLoader.getInstance().displayImage(RequestFactory.URL_AVATAR_PATH + jsonObject.getString("cusIcon"), vHolder.avatorV);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public JSONObject getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = array.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
		
		@Override
		public int getCount() {
			return array.length();
		}
	};
	

	
	@Override
	public void initView() {
		setContentView(R.layout.activity_awards_result);
		
		listenClickOnView(R.id.get);
		listenClickOnView(R.id.top_close);
		listenClickOnView(R.id.share);
		listenClickOnView(R.id.myScore);
		
		mListV = (ListView)findViewById(R.id.rank_list);
		mListV.setAdapter(mAdapter);
		
		// These are set after setAdapter; rows are drawn only once array has entries, which
		// happens in the response callback below.
		mInflater = LayoutInflater.from(this);
		mContext = this;
		resultTextV = (TextView)findViewById(R.id.my_result);
		shareV = (TextView)findViewById(R.id.share);
		dateV = (TextView)findViewById(R.id.text_winner);
		
		RequestParams rParam = new RequestParams();
		rParam.put("userid", GlobalVar.userId + "");
		RequestFactory.post(RequestFactory.URL_GET_WINNER_LIST, rParam, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
				try {
					findViewById(R.id.loading).setVisibility(View.GONE);
					if (json.getString("code").equals("ok")) {
						array = json.getJSONArray("data");
						mAdapter.notifyDataSetChanged();

						// Takes the first row whose userid matches; with no match, rank keeps its
						// value, -1 at start.
						for (int i = 0; i < array.length(); i++) {
							int id = array.getJSONObject(i).getInt("userid");
							
							if (id == GlobalVar.userId) {
								rank = i;
								break;
							}
						}
						
						if (array.length() > 0){
							// roundDate of the first row is read as epoch milliseconds and shown
							// in month-day form ahead of the heading text.
							long date = array.getJSONObject(0).getLong("roundDate");
							Date d = new Date(date);
							SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
							dateV.setText(sdf.format(d) + "期中奖结果");
						}
						
						// Only indexes 0 to 49 win; they get the prize name in red through HTML
						// plus the claim and share buttons.
						if (rank >= 0 && rank < 50){
							mListV.setSelection(rank-1);
							
							String result = "恭喜您获得了<font color='#ff0000'>"+getAwardsStr(rank)+"</font>";
							resultTextV.setText(Html.fromHtml(result));
							resultTextV.setVisibility(View.VISIBLE);
							findViewById(R.id.get).setVisibility(View.VISIBLE);
							shareV.setVisibility(View.VISIBLE);
						} else {
							resultTextV.setText("真遗憾, 您未获奖");
							resultTextV.setVisibility(View.VISIBLE);
						}
					} else {
						ToastUtil.toast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Maps a zero-based rank to a prize name using the same bounds as the list rows, with cash
	 * amounts given as phone credit and 20 to 49 as a custom avatar; 50 or more yields an empty
	 * string.
	 */
	private String getAwardsStr(int rank){
		String awardsStr = "";
		if (rank == 0) {
			awardsStr += "100元话费";
		} else if (rank < 5){
			awardsStr += "50元话费";
		} else if (rank < 10){
			awardsStr += "20元话费";
		} else if (rank < 20){
			awardsStr += "10元话费";
		} else if (rank < 50){
			awardsStr += "自定义头像";
		}
		return awardsStr;
	}
	
	class ViewHolder{
		TextView rankV;
		TextView usernameV;
		TextView awardsV;
		TextView mobileV;
		TextView timecostV;
		ImageView avatorV;
	}
	
	/**
	 * Sends the user id and number. On an ok code it stores the number in the user's row of array
	 * and refreshes, so the row shows it masked without refetching. Otherwise the server's msg is
	 * toasted.
	 */
	private void submitMobile(final String mobile){
		RequestParams rParam = new RequestParams();
		rParam.put("userid", GlobalVar.userId + "");
		rParam.put("mobile", mobile);
		RequestFactory.post(RequestFactory.URL_SUBMIT_MOBILE, rParam, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if (json.getString("code").equals("ok")) {
						ToastUtil.toast("提交成功, 工作人员会在稍后联系您充值。");
						for (int i = 0; i < array.length(); i++) {
							int id = array.getJSONObject(i).getInt("userid");
							
							if (id == GlobalVar.userId) {
								array.getJSONObject(i).put("mobile", mobile);
								mAdapter.notifyDataSetChanged();
								break;
							}
						}
					} else {
						ToastUtil.toast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 查看历届成绩
	 */
	private void showMyScore(){
		RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_MY_SCORE, rParam, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					// This array is local and shadows the field, so the winner list is left
					// untouched; empty data only shows a toast.
					JSONArray array = jobj.getJSONArray("data");
					if (array.length() != 0) {
						List<String> data = new ArrayList<String>();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						// Each past round becomes one line with its date, right-answer count and
						// time in seconds.
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							long date = item.getLong("roundDate");
							float time = item.getInt("ctimecost") / 1000f;
							data.add(sdf.format(new Date(date)) + "期   答对" + item.getInt("rightNum") + "题     耗时" + df.format(time) +"秒");
						}
			            
			            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AwardsResultActivity.this, android.R.layout.simple_list_item_1, data);
			            
			            ListView listV = new ListView(AwardsResultActivity.this);
			            listV.setAdapter(arrayAdapter);
			            // 弹出对话框展示数据
			            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AwardsResultActivity.this);
			            		builder.setTitle("您的历届成绩")
			            		.setView(listV)
			            		.setPositiveButton("关闭", null)
			            		.create().show();
					} else {
						ToastUtil.toast("您尚未参加任何一次有奖答题，下一轮争取哦！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
