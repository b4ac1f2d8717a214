/*
 * Builds the end-of-match screen from one JSON result object. setView caches the view references
 * in both constructors, so setData can rely on them. setData picks the win or lose image and sound
 * and shows a card for a newly held tool. It then splits the "membs" array into the local user,
 * whose panel setUserData fills, and everyone else, who feed MembListAdapter. setUserData counts
 * the experience bar up through a Handler that posts to itself, and passes the task array to
 * TaskListAdapter, whose rows can also raise the shared medal popup.
 */
package com.dorriro.onlineanswer.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.util.AnimationHelper;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameResultDialog extends Dialog implements
		android.view.View.OnClickListener {
	Context mContext;
	/**
	 * Medal popup; TaskListAdapter fills and shows it for a completed task, and a tap on confirm
	 * hides it.
	 */
	LinearLayout medalLayout;
	TextView medalNameV;
	ImageView medalIconV;
	/**
	 * Level-up banner; showLevelUp slides it in and hides it again about three seconds later.
	 */
	LinearLayout congraLayout;
	ListView othersList;
	ImageView stateV;

	TextView nicknameV;
	ImageView avatarV;

	TextView answRightNumV;
	TextView addScoreV;
	TextView levelV;
	TextView titleV;
	ProgressBar expBarV;
	TextView expV;
	TextView newTitleV;	//升级时，新称号
	ListView userAchiList;
	ImageView doubleIconV;
	TextView okV;
	TextView toolNameV;
	ImageView toolIconV;
	TextView toolDescV;
	LinearLayout newToolV;
	Button okBtn;
	Button againBtn;

	/**
	 * Both constructors run setView, so the views exist before any call to setData.
	 */
	public GameResultDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		setView();
	}

	public GameResultDialog(Context context) {
		super(context);
		this.mContext = context;
		setView();
	}

	private void setView() {
		this.setContentView(R.layout.game_over);

		othersList = (ListView) findViewById(R.id.team1);
		stateV = (ImageView) findViewById(R.id.state_icon);
		nicknameV = (TextView) findViewById(R.id.name);
		answRightNumV = (TextView) findViewById(R.id.answer);
		addScoreV = (TextView) findViewById(R.id.score);
		levelV = (TextView) findViewById(R.id.level);
		titleV = (TextView) findViewById(R.id.title);
		avatarV = (ImageView) findViewById(R.id.avatar);
		expBarV = (ProgressBar) findViewById(R.id.exp_progress);
		expV = (TextView) findViewById(R.id.exp_val);
		congraLayout = (LinearLayout) findViewById(R.id.congratulations_ly);
		newTitleV = (TextView) findViewById(R.id.new_title);
		userAchiList = (ListView) findViewById(R.id.user_achievement);
		doubleIconV = (ImageView) findViewById(R.id.double_icon);
		medalLayout = (LinearLayout) findViewById(R.id.achivement_alert);
		medalNameV = (TextView) findViewById(R.id.medal_name);
		medalIconV = (ImageView) findViewById(R.id.medal_icon);
		findViewById(R.id.confirm).setOnClickListener(this);
		newToolV = (LinearLayout) findViewById(R.id.tool_ly);
		toolNameV = (TextView) findViewById(R.id.new_tool_name);
		toolIconV = (ImageView) findViewById(R.id.new_tool);
		toolDescV = (TextView) findViewById(R.id.new_tool_desc);
		okV = (TextView) findViewById(R.id.tool_confirm);
		okV.setOnClickListener(this);
		// The window size comes from the game_over dialog dimension resources and is written into
		// the window's attribute object.
		ViewGroup.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.game_over_dialog_width);
		lp.height = mContext.getResources().getDimensionPixelSize(
				R.dimen.game_over_dialog_height);

	}

	public void setData(JSONObject resultData) throws JSONException {

		// "isqqt" and "isquitover" are required, because getBoolean throws JSONException to the
		// caller when a key is missing. "isQuesOver" is optional and is checked with has.
		boolean isQQT = resultData.getBoolean("isqqt");
		boolean isOtherQuit = resultData.getBoolean("isquitover");

		// 显示胜负状态
		if (resultData.has("isQuesOver")
				&& resultData.getBoolean("isQuesOver")) {
			stateV.setImageResource(R.drawable.win);
			SoundManager.play(R.raw.win);
			ToastUtil.toast("都是大牛啊，本轮题目答完，再来一轮吧！");
		} else if (StageActivity.teamId == resultData.getInt("winteam")) {
			stateV.setImageResource(R.drawable.win);
			SoundManager.play(R.raw.win);
		} else {
			stateV.setImageResource(R.drawable.lose);
			SoundManager.play(R.raw.lose);
		}

		// isqqt replaces the image with the lose picture after the win or lose sound has already
		// been chosen and played; it does not change the sound.
		if (isQQT) {
			stateV.setImageResource(R.drawable.lose);
		}
		// 执行动画
		AnimationHelper.enlargeShowUp(stateV, mContext);

		// 道具信息
		int tid = PreferencesUtil.getCurToolId();
		// Only ids 1, 3, 5, 8 and 12 have a card. Any other id from 1 to 12 leaves iconId at 0, so
		// for example tid 2 shows no tool card.
		if (tid >= 1 && tid <= 12) {
			String toolName = "";// 道具名称
			int iconId = 0;// 道具图标
			String desc = "";// 道具说明
			switch (tid) {
			case 1: // 生命药剂
				toolName = "生命药剂";
				iconId = R.drawable.blood_bottle;
				desc = "为自己或者组员增加30点生命值";
				break;
			case 3: // 鲨鱼导弹
				toolName = "鲨鱼导弹";
				iconId = R.drawable.rocket;
				desc = "攻击对手造成60点伤害";
				break;
			case 5: // 勇者盾牌
				toolName = "勇者盾牌";
				iconId = R.drawable.shield;
				desc = "抵挡住对手的一次攻击，对手看不到您是否使用了盾牌";
				break;
			case 8: // 时光飞逝
				toolName = "时光飞逝";
				iconId = R.drawable.time_minus;
				desc = "减少对手下一题的答题时间";
				break;
			case 12: // 魔术戏法
				toolName = "魔术戏法";
				iconId = R.drawable.cloud;
				desc = "使对手下一题的题目文字中随机出现小动物，造成答题困难";
				break;
			}
			if (iconId > 0) {
				toolNameV.setText(toolName);
				toolIconV.setImageResource(iconId);
				toolDescV.setText(desc);
				// 执行动画
				AnimationHelper.enlargeShowUp(newToolV, mContext);
			}
		}

		// With isqqt set, "membs" is not read; the game_is_qqt view is shown in place of the
		// member results.
		if (!isQQT) {
			JSONArray membList = resultData.getJSONArray("membs");
			List<JSONObject> others = new ArrayList<JSONObject>();
			JSONObject userData = null;
			int otherScore = 0;

			for (int i = 0; i < membList.length(); i++) {
				JSONObject obj = membList.getJSONObject(i);

				// The local user is found by matching "userid" against GlobalVar.userId. If
				// nothing matches, setUserData is skipped and the user's panel keeps its layout
				// defaults.
				if (obj.getInt("userid") == GlobalVar.userId) {
					userData = obj;
				} else {

					others.add(obj);
					otherScore += obj.getInt("addscore");
				}
			}

			if (isOtherQuit) {
				ToastUtil.toast("对手被您的高智商吓跑啦!");
			}

			if (userData != null) {
				setUserData(userData);
			}
			othersList.setAdapter(new MembListAdapter(others));
		} else {
			this.findViewById(R.id.game_is_qqt).setVisibility(View.VISIBLE);
		}
	}

	private void setUserData(JSONObject json) throws JSONException {
		nicknameV.setText(json.getString("nickname"));

		// Icon -1 means a custom avatar, loaded from URL_AVATAR_PATH plus "cusIcon"; any other
		// value is passed to ImgResManager.getAvatar.
		if (json.getInt("icon") != -1) {
			avatarV.setImageBitmap(ImgResManager.getAvatar(json.getInt("icon")));

		} else {
			ImageLoader.getInstance().displayImage(
					RequestFactory.URL_AVATAR_PATH + json.getString("cusIcon"),
					avatarV);

		}
		answRightNumV.setText("答对" + json.getInt("rightanswcnt") + "题");
		addScoreV.setText("智力+" + json.getInt("addscore"));
		levelV.setText("Lv" + json.getInt("level"));
		titleV.setText(json.getString("title"));
		// "islvlup" is optional. On a level-up, the banner shows the same "title" value that
		// titleV shows.
		if (json.has("islvlup") && json.getBoolean("islvlup")) {
			newTitleV.setText(json.getString("title"));
			showLevelUp();

		}
		expBarV.setMax(json.getInt("levelscore"));
		final int totalVal = json.getInt("levelscore");
		final int newVal = json.getInt("score");
		if (json.has("usedouble") && json.getBoolean("usedouble")) {

			doubleIconV.setVisibility(View.VISIBLE);
			doubleIconV.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.scale_small_anim));
		}

		// 进度条展示动画
		final Handler lHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {

				if (msg.arg1 < newVal) {
					int delta;

					if (newVal - msg.arg1 > 1000) {
						delta = 300;
					} else if (newVal - msg.arg1 > 100) {
						delta = 30;
					} else if (newVal - msg.arg1 > 10) {
						delta = 10;
					} else {
						delta = 1;
					}
					msg.arg1 += delta;

					expBarV.setProgress(msg.arg1);
					expV.setText(msg.arg1 + "/" + totalVal);
					// The next step is queued with no delay, so the speed of the count-up depends
					// only on how busy the main queue is.
					Message newMsg = obtainMessage();
					newMsg.arg1 = msg.arg1;
					sendMessage(newMsg);
				}
			}
		};

		// This seed message at 0 starts the loop; every later message is created inside
		// handleMessage.
		Message msg = lHandler.obtainMessage();
		msg.arg1 = 0;
		lHandler.sendMessage(msg);

		// "usertasks" is required, so a missing key throws out of setUserData after the stats are
		// already filled in.
		JSONArray tasks = json.getJSONArray("usertasks");

		BaseAdapter taskAdapter = new TaskListAdapter(tasks);

		userAchiList.setAdapter(taskAdapter);
	}

	/**
	 * Slides the banner in; when that ends it plays the upgrade sound, waits 3000 ms, slides the
	 * banner out, and sets it to GONE once the slide-out ends.
	 */
	private void showLevelUp() {
		final Animation inAnim = AnimationUtils.makeInAnimation(mContext, true);
		final Animation disAnim = AnimationUtils.makeOutAnimation(mContext,
				true);
		inAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				SoundManager.play(R.raw.upgrade);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						congraLayout.startAnimation(disAnim);
					}
				}, 3000);
			}
		});

		disAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				congraLayout.setVisibility(View.GONE);
			}
		});

		congraLayout.setVisibility(View.VISIBLE);
		congraLayout.startAnimation(inAnim);

	}

	/**
	 * 其他队员的结果列表
	 */
	class MembListAdapter extends BaseAdapter {

		List<JSONObject> data = new ArrayList<JSONObject>();

		public MembListAdapter(List<JSONObject> data) {
			this.data = data;
		}

		@Override
		public int getCount() {

			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			view = LayoutInflater.from(mContext).inflate(
					R.layout.game_result_membitem, null);

			TextView nicknameV = (TextView) view.findViewById(R.id.nickname);
			ImageView avatarV = (ImageView) view.findViewById(R.id.avatar);
			TextView answRightNumV = (TextView) view
					.findViewById(R.id.answerCount);
			TextView addScoreV = (TextView) view.findViewById(R.id.addscore);
			TextView levelV = (TextView) view.findViewById(R.id.level);
			ImageView doubleV = (ImageView) view.findViewById(R.id.double_icon);

			try {
				JSONObject json = data.get(position);
				nicknameV.setText(json.getString("nickname"));

				if (json.getInt("icon") != -1) {

					avatarV.setImageBitmap(ImgResManager.getAvatar(json
							.getInt("icon")));

				} else {
					ImageLoader.getInstance().displayImage(
							RequestFactory.URL_AVATAR_PATH
									+ data.get(position).getString("cusIcon"),
							avatarV);

				}
				answRightNumV.setText(json.getInt("rightanswcnt") + "题");
				addScoreV.setText("智力+" + json.getInt("addscore"));
				levelV.setText("Lv" + json.getInt("level"));

				if (json.has("usedouble") && json.getBoolean("usedouble")) {
					doubleV.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * Sends both game_ok and game_again taps to the caller's listener, which tells them apart by
	 * view id; returns this so the call can be chained.
	 */
	public GameResultDialog setOnClickListener(View.OnClickListener listener) {
		findViewById(R.id.game_ok).setOnClickListener(listener);
		findViewById(R.id.game_again).setOnClickListener(listener);
		return this;
	}

	@Override
	public void onClick(View v) {
		// Only the medal-popup and tool-card confirm taps are handled here, and each just hides
		// its own overlay.
		switch (v.getId()) {
		case R.id.confirm:
			medalLayout.setVisibility(View.GONE);
			break;
		case R.id.tool_confirm: //获得新道具确认
			newToolV.setVisibility(View.GONE);
			break;
		}

	}

	class TaskListAdapter extends BaseAdapter {

		JSONArray data = new JSONArray();

		public TaskListAdapter(JSONArray array) {
			this.data = array;
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// Returns null when the entry at this position is not a JSON object.
			JSONObject jsonObject = null;

			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = LayoutInflater.from(mContext).inflate(
					R.layout.task_item, null);

			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.root);
			ImageView iconV = (ImageView) view.findViewById(R.id.icon);
			ImageView lockV = (ImageView) view.findViewById(R.id.lock);
			TextView nameV = (TextView) view.findViewById(R.id.name);
			ProgressBar pBar = (ProgressBar) view.findViewById(R.id.percent);
			TextView pVal = (TextView) view.findViewById(R.id.percent_val);
			TextView descV = (TextView) view.findViewById(R.id.description);
			TextView accompV = (TextView) view.findViewById(R.id.accomplish);

			// Even rows get the little_blue background, and odd rows keep the layout's default
			// background.
			if (position % 2 == 0) {
				rl.setBackgroundColor(mContext.getResources().getColor(
						R.color.little_blue));
			}

			JSONObject item = getItem(position);

			try {
				int completeNum = item.getInt("complete_num");
				int totalNum = item.getInt("require_num");
				String iconName = item.getString("medal_icon");
				String name = item.getString("medal_name");
				String description = item.getString("description");

				pBar.setMax(totalNum);
				pBar.setProgress(completeNum);
				iconV.setImageBitmap(ImgResManager.getMedalBitmap(iconName));
				nameV.setText(name);
				pVal.setText(completeNum + "/" + totalNum);
				descV.setText(description);

				// A task counts as complete only when complete_num equals require_num. A complete
				// row shows the accomplish mark, hides the lock, clears the icon's color filter
				// and fills the shared medal popup. When several tasks are complete, the popup
				// shows the one whose row the ListView bound last.
				if (completeNum == totalNum) {
					accompV.setVisibility(View.VISIBLE);
					lockV.setVisibility(View.GONE);

					iconV.setColorFilter(null);

					GameResultDialog.this.medalNameV.setText(name);
					medalLayout.setVisibility(View.VISIBLE);
					medalIconV.setImageBitmap(ImgResManager
							.getMedalBitmap(iconName));
				} else {
					accompV.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

}
