/*
 * Home screen: it sets up audio, views and click handlers, then either sends an unregistered user
 * to FirstLoginActivity or logs in over HTTP, retrying on network failure. After a successful
 * login it connects the shared ProtocalManager on a background task, then records a local login
 * row and may show newcomer or streak awards. Server pushes and other events reach mHandler as
 * Message codes. processServerMsg turns "homeinfo" pushes into the room counts. onResume
 * re-registers the handler, asks for home info and, on every second resume, fetches a tip.
 * onDestroy releases the connection and sounds.
 */
package com.dorriro.onlineanswer.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.db.DataModel;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.logic.UpdateManager;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.ui.component.AwardsDialog;
import com.dorriro.onlineanswer.ui.component.MembersPopUp;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.Constants;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

	TextView totalCount;// 总用户数
	TextView oneVCount;
	TextView twoVCount;
	TextView singleVCount;
	TextView tipV;// 小贴士
	TextView soundV; // 游戏音效
	TextView achV;
	TextView nickNameV;
	TextView membsV;// 成员

	TextView shareV;// 分享
	TextView loginDayV;

	ProtocalManager protocalMang;
	/**
	 * Counts onResume calls. The tip request runs only when the count is even, so the first resume
	 * after creation (count 1) skips it and the second (count 2) sends it.
	 */
	int resumeCnt = 0;

	/**
	 * Message codes read by mHandler. The handler also switches on the bare values 2, 274 and 275.
	 */
	public final static int MSG_SERVER_PUSH = 1;
	public static final int MSG_SHOW_LOADING = 3;
	public static final int MSG_HIDE_LOADING = 4;
	public static final int MSG_ACHIEVEMENT = 5;
	public static final int MSG_BULLETIN = 6;
	public static final int MSG_TOAST = 8;
	/**
	 * Kept so onDestroy can cancel the background connect if it is still running.
	 */
	AsyncTask conTask;
	InterstitialAd interAd;// 插屏广告
	/**
	 * Raised by each transport failure in login(). Once it reaches 10, login() shows a retry
	 * dialog instead of posting again.
	 */
	int retryLoginCnt = 0;

	@Override
	public void initView() {
		setContentView(R.layout.activity_home);
		AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Raises the music volume to at least a third of its maximum, using integer division. For
		// example, with a maximum of 15 the floor is 5, so a current volume of 3 becomes 5 and a
		// volume of 8 is left alone.
		if (curVolume < maxVolume / 3) {
			curVolume = maxVolume / 3;
		}
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		totalCount = (TextView) findViewById(R.id.totalCount);
		oneVCount = (TextView) findViewById(R.id.oneVCount);
		twoVCount = (TextView) findViewById(R.id.twoVCount);
		singleVCount = (TextView) findViewById(R.id.singleVCount);
		tipV = (TextView) findViewById(R.id.main_info);
		soundV = (TextView) findViewById(R.id.btn_sound);
		achV = (TextView) findViewById(R.id.btn_achievement);
		shareV = (TextView) findViewById(R.id.share);
		loginDayV = (TextView) findViewById(R.id.login_day);
		membsV = (TextView) findViewById(R.id.members);
		listenClickOnView(R.id.login_day);
		listenClickOnView(R.id.totalCount);
		nickNameV = (TextView) findViewById(R.id.nickname_label);
		String html = "亲爱的" + "<b><font color=#F9EE00>"
				+ PreferencesUtil.getNickName() + "</font></b>" + ",欢迎加入";
		nickNameV.setText(Html.fromHtml(html));
		Animation anim = AnimationUtils.makeInAnimation(this, true);
		nickNameV.startAnimation(anim);
		listenClickOnView(R.id.singleV);
		listenClickOnView(R.id.oneV);
		listenClickOnView(R.id.twoV);
		listenClickOnView(R.id.singleVEnter);
		listenClickOnView(R.id.oneVEnter);
		listenClickOnView(R.id.twoVEnter);
		listenClickOnView(R.id.main_market);
		listenClickOnView(R.id.main_profile);
		listenClickOnView(R.id.main_info);
		listenClickOnView(R.id.top_close);
		listenClickOnView(R.id.btn_feedback);
		listenClickOnView(R.id.btn_sound);
		listenClickOnView(R.id.btn_about_us);
		listenClickOnView(R.id.btn_achievement);
		listenClickOnView(R.id.enterComing);
		listenClickOnView(R.id.share);
		listenClickOnView(R.id.members);
		listenClickOnView(R.id.awards_game);
		// 设置游戏音效
		if (!PreferencesUtil.isSoundOn()) {
			soundV.setBackgroundResource(R.drawable.sound_off_selector);
		}
		// Network state is read once here into GlobalVar, and nothing in this class refreshes it
		// afterwards.
		GlobalVar.appContext = this;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		GlobalVar.isNetworkConnected = networkInfo == null ? false : networkInfo
				.isConnected();
		// 启动协议管理
		protocalMang = ProtocalManager.getInstance();
		protocalMang.setHandler(mHandler);

		// An unregistered user goes to FirstLoginActivity and this activity finishes. The ad setup
		// below still runs in that case, because it sits outside this branch.
		if (!PreferencesUtil.isRegistered()) {// 没有注册
			startActivity(new Intent(this, FirstLoginActivity.class));
			finish();
		} else {// 已经注册
			showLoading("正在登陆, 请稍后...");

			ImgResManager.init();// 初始化公共图片资源
			// 登陆客户端（异步）
			login();
			// On the first visit the home mask stays visible and the flag is saved. The close_tip
			// click in onClick then hides the mask and shows the main layout.
			if (PreferencesUtil.isHomeMaskShown()) {
				findViewById(R.id.home_mask).setVisibility(View.GONE);
				findViewById(R.id.main).setVisibility(View.VISIBLE);
			} else {
				PreferencesUtil.setHomeMaskShow();
				listenClickOnView(R.id.close_tip);
			}
			UpdateManager uManager = new UpdateManager();
			uManager.checkVersion(this, mHandler);
		}
		shouldApplyFont = false;

		// 广告
		interAd = new InterstitialAd(this);
		interAd.setListener(new InterstitialAdListener() {
			public void onAdClick(InterstitialAd ad) {

			}

			@Override
			public void onAdDismissed() {

			}

			@Override
			public void onAdFailed(String reason) {

			}

			@Override
			public void onAdPresent() {

			}

			@Override
			public void onAdReady() {
				// nextInt(10) yields 0 to 9, and 0, 3, 6 and 9 pass the modulo test, so a loaded
				// ad is shown on 4 of the 10 values.
				int i = new Random().nextInt(10);
				if (i % 3 == 0) {
					interAd.showAd(HomeActivity.this);

				}

			}
		});
		interAd.loadAd();
	}

	/*** 登陆网站 */
	private void login() {
		// After ten failed attempts the user chooses. Retry resets the counter and calls login()
		// again, and Exit finishes the activity.
		if (retryLoginCnt >= 10) {
			new CustomAlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("网络连接失败，是否重试")
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									retryLoginCnt = 0;
									login();
								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create().show();
			return;
		}
		RequestParams rParam = new RequestParams();
		rParam.put("username", PreferencesUtil.getUserName());
		rParam.put("nickname", PreferencesUtil.getNickName());
		rParam.put("imsi", PreferencesUtil.getImsi(this));
		RequestFactory.post(RequestFactory.URL_LOGIN, rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject jsonObject) {
						super.onSuccess(jsonObject);
						hideLoading();
						LogX.print(jsonObject.toString());
						// Reads the response payload through getRespData. When it returns null,
						// the loading view is hidden but no connection, login days or push alias
						// follow.
						JSONObject data = (JSONObject) getRespData(jsonObject);
						if (data != null) {
							try {
								GlobalVar.userId = data.getInt("userid");

								nickNameV.setVisibility(View.VISIBLE);
								// The socket connection starts before loginDayCnt is read. If that
								// key is missing, the JSONException is caught after connect() and
								// the achievement message have already been started.
								connect();

								// Schedules the achievement button shake three seconds after
								// login, handled as MSG_ACHIEVEMENT in mHandler.
								mHandler.sendEmptyMessageDelayed(MSG_ACHIEVEMENT,
										3000);
								int loginDays = data.getInt("loginDayCnt");
								loginDayV
										.setText(Html
												.fromHtml("已登陆<font color=#00ff00>"
														+ loginDays + "</font>天"));
								loginDayV.setVisibility(View.VISIBLE);
								totalCount.setVisibility(View.GONE);
								// 登陆推送
								JPushInterface.setAliasAndTags(HomeActivity.this,
										PreferencesUtil.getUserName(), null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// A failure that carries a JSON body finishes this screen and reopens
					// FirstLoginActivity, rather than retrying.
					@Override
					public void onFailure(Throwable error, JSONObject response) {
						super.onFailure(error, response);
						hideLoading();
						finish();
						startActivity(new Intent(HomeActivity.this,
								FirstLoginActivity.class));
					}

					// Both of these failure paths count the attempt and immediately call login()
					// again with no delay, so ten quick failures lead straight to the retry
					// dialog.
					protected void handleFailureMessage(Throwable e,
							String responseBody) {
						retryLoginCnt++;
						login();
					}

					public void onFailure(Throwable e) {
						retryLoginCnt++;
						login();
					}

				});
	}

	// 登录就显示(2次即可)，登录3或7天显示
	private void localLogin() throws ParseException {
		// 每次登陆插入一条。同样是连续登录的天数
		ContentValues cv = new ContentValues();
		// Each call inserts one row stamped with the current time. It then reads every row newest
		// first, so the row just inserted is the first one in the cursor.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cv.put("date", sdf.format(date));
		getContentResolver().insert(DataModel.LOGIN_LOG.CONTENT_URI, cv);
		Cursor cursor = getContentResolver().query(DataModel.LOGIN_LOG.CONTENT_URI, null,
				null, null, " _id desc");
		if (cursor.moveToFirst()) {
			// Exactly two rows means this is the second recorded login, which earns the
			// non-cancelable newcomer award with id 1.
			if (cursor.getCount() == 2) {
				AwardsDialog dialog = new AwardsDialog(this);
				dialog.setAward(1,
						"欢迎回来，您获得新人奖励10枚金币,记得去商店看看哦");
				dialog.setCancelable(false);
				dialog.show();
			} else if (cursor.getCount() > 2) {
				// The streak is counted only while at least one of the 3-day or 7-day awards has
				// not yet been marked as checked.
				if (!PreferencesUtil.isThreedDayLoginChecked()
						|| !PreferencesUtil.isSevenDayLoginChecked()) {
					// Column 1 is read as the stored timestamp string and parsed with the same
					// pattern used to write it.
					Date lastDate = sdf.parse(cursor.getString(1));
					int conSeq = 1;// 连续登錄
					SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
					// Walks the older rows. A row whose calendar day is the day before lastDate
					// adds one to conSeq and becomes the new lastDate, and any other row is passed
					// over. For example, rows on day D, D-1, D-1 and D-2 give D-1 as 2 and D-2 as
					// 3, with the second D-1 skipped. Date's lenient constructor rolls a day of 0
					// back into the previous month.
					while (cursor.moveToNext()) {
						Date tempDate = sdf.parse(cursor.getString(1));
						if (day.format(tempDate).equals(day.format(new Date(lastDate.getYear(), lastDate.getMonth(), lastDate.getDate() - 1)))) {
							++conSeq;
							lastDate = tempDate;
						} else if (tempDate.getDate() == lastDate.getDate()) {

						}
					}
					// Starts at 0, which means no award. It is set to 2 or 3 below, and the dialog
					// is shown only when it is above 0.
					int awardId = 0;// 1:新人奖励 2:3天奖励 3:7天奖励
					int coins = 0;
					// 连续登録3天
					if (conSeq == 3 && !PreferencesUtil.isThreedDayLoginChecked()) {
						awardId = 2;
						coins = 15;
					} else if (conSeq == 7 && !PreferencesUtil.isSevenDayLoginChecked()) {
						awardId = 3;
						coins = 20;
					}
					if (awardId > 0) {
						AwardsDialog awardDialog = new AwardsDialog(this);
						awardDialog
								.setAward(awardId, "感谢您连续" + conSeq + "天登录，获得奖励："
										+ coins + "枚金币，可以去商店购物啦");
						awardDialog.setCancelable(true);
						awardDialog.show();
					}
				}
			}
		}
		cursor.close();
	}

	private void connect() {
		// protocalMang.connect() runs off the UI thread. onPostExecute then runs on the UI thread,
		// where the dialogs and the member icon animation can touch views.
		conTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				protocalMang.connect();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// 显示成员图标
				try {
					// If localLogin throws ParseException, showMembsIcon is skipped because it
					// comes after it in the same try block.
					localLogin();
					showMembsIcon();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	/**
	 * On the first call this opens the instructions screen, saves the flag and returns true, so
	 * the caller skips opening the room list. Later calls return false.
	 */
	private boolean needInstructions(){
		boolean need = false;
		if(!PreferencesUtil.isStageMaskShown()){
			Intent intent = new Intent(this, StageInstruActivity.class);
			startActivity(intent);
			PreferencesUtil.setStageMaskShow();
			need = true;
		}else{
			need = false;
		}
		return need;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_close:
			finish();
			break;
		case R.id.share:
			startActivity(new Intent(this, WXEntryActivity.class));
			break;
		case R.id.singleV:
			// Opens the same members popup as the members icon, anchored to membsV.
			MembersPopUp mPopUp = new MembersPopUp(this);
			mPopUp.showAtLocation(membsV, Gravity.LEFT, 0, 0);
			break;
		case R.id.singleVEnter:
			startActivity(new Intent(this, SingleStageActivity.class));
			break;
		case R.id.oneV:
			if(!needInstructions()){
				Intent intent = new Intent(this, RoomListActivity.class);
				// "rs" carries the room size, 2 here and 4 for twoV. fastGame receives the same
				// values.
				intent.putExtra("rs", 2);
				startActivity(intent);
			}
			break;
		case R.id.oneVEnter:
			fastGame(2);
			break;
		case R.id.twoV:
			if(!needInstructions()){
				Intent intent = new Intent(this, RoomListActivity.class);
				intent.putExtra("rs", 4);
				startActivity(intent);
			}
			break;
		case R.id.twoVEnter:
			fastGame(4);
			break;
		case R.id.awards_game:
			startActivity(new Intent(this, AwardsGameActivity.class));
			break;
		case R.id.enterComing:
			startActivity(new Intent(this, AwardsGameActivity.class));
			break;
		case R.id.main_market:
			startActivity(new Intent(this, MarketActivity.class));
			break;
		case R.id.main_profile:
			startActivityForResult(new Intent(this, ProfileActivity.class), Constants.REQUEST_PROFILE);
			break;
		case R.id.totalCount:
		case R.id.login_day:
			toggleLoginCnt();
			break;
		case R.id.btn_achievement:
			startActivity(new Intent(this, AchievementActivity.class));
			break;
		// 音效
		case R.id.btn_sound:
			// Flips the stored sound preference, then swaps the icon to match the new value.
			boolean isSoundOn = !PreferencesUtil.isSoundOn();
			PreferencesUtil.setSound(isSoundOn);
			if (!isSoundOn) {
				soundV.setBackgroundResource(R.drawable.sound_off_selector);
			} else {
				soundV.setBackgroundResource(R.drawable.sound_on_selector);
			}
			break;
		case R.id.btn_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.btn_about_us:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.members:
			MembersPopUp mbPopUp = new MembersPopUp(this);
			mbPopUp.showAtLocation(membsV, Gravity.LEFT, 0, 0);
			break;
		case R.id.close_tip:
			findViewById(R.id.home_mask).setVisibility(View.GONE);
			findViewById(R.id.main).setVisibility(View.VISIBLE);
			break;
		}
	}

	private void toggleLoginCnt() {
		if (totalCount.getVisibility() == View.VISIBLE) {
			totalCount.setVisibility(View.GONE);
			loginDayV.setVisibility(View.VISIBLE);
		} else {
			totalCount.setVisibility(View.VISIBLE);
			loginDayV.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same first-run instruction gate as needInstructions. On the first call it returns
	 * without starting a game, and after that it opens StageActivity in fast mode with the given
	 * room size.
	 */
	private void fastGame(int capicity) {
		if (!PreferencesUtil.isStageMaskShown()) {
			Intent intent = new Intent(this, StageInstruActivity.class);
			startActivity(intent);
			PreferencesUtil.setStageMaskShow();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, StageActivity.class);
		intent.putExtra("rs", capicity);
		intent.putExtra("isFromHome", true);
		intent.putExtra("mode", "fast");
		startActivity(intent);
	}

	/** 处理服务器的返回数据 */
	public void processServerMsg(Message msg) {
		try {
			String serverMsg = (String) msg.obj;
			LogX.print("ServerMSG===" + serverMsg);
			// Only payloads starting with "{" are parsed, and anything else is just logged. json
			// is then replaced by its "data" object, which each cmd branch reads.
			if (serverMsg != null && serverMsg.startsWith("{")) {
				JSONObject json = new JSONObject((String) msg.obj);
				String cmd = json.getString("cmd");
				json = json.getJSONObject("data");
				// 首页数据
				if ("homeinfo".equals(cmd)) {
					int oneVCnt = json.getInt("oneVMembCount");
					int twoVCnt = json.getInt("twoVMembCount");
					int totalCnt = json.getInt("totalCount");
					oneVCount.setText(oneVCnt + "人");
					twoVCount.setText(twoVCnt + "人");
					String tc = getString(R.string.total_count);
					tc += totalCnt;
					totalCount.setText(tc);
					// The single-player count is the remainder of the total. For example, a total
					// of 100 with 20 in one-v and 30 in two-v shows 50.
					int singleCnt = totalCnt - oneVCnt - twoVCnt;
					singleVCount.setText(singleCnt + "人");
				} else if ("challenge".equals(cmd)) {// 有用户约战
					dealWithChallege(json);
					// 约战反馈
				} else if ("chafeedback".equals(cmd)) {
					dealWithChaFeedback(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaves presence and closes the shared connection before releasing sounds, then cancels
		// any connect task still running.
		protocalMang.unPresence();
		protocalMang.close();
		SoundManager.release();
		if (conTask != null) {
			conTask.cancel(true);
			conTask = null;
		}

	}

	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		resumeCnt++;
		if (resumeCnt % 2 == 0) {
			RequestParams rParam = new RequestParams("lastipid",
					PreferencesUtil.getLastTipId());
			RequestFactory.post(RequestFactory.URL_TIP, rParam,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							try {
								// Without a "data" key the tip is left unchanged. The id shown is
								// saved so the next request sends it as lastipid.
								if (response.has("data")) {
									JSONObject jsonObject = response
											.getJSONObject("data");
									int id = jsonObject.getInt("id");
									String content = jsonObject
											.getString("content");
									tipV.setText(content);
									Animation anim = AnimationUtils
											.makeInAnimation(HomeActivity.this,
													false);
									anim.setDuration(1000);
									tipV.startAnimation(anim);
									PreferencesUtil.setLastTip(id);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
		}
		// Re-attaches mHandler on every resume, then requests home info, whose "homeinfo" reply
		// arrives in processServerMsg.
		if (protocalMang != null) {
			protocalMang.setHandler(mHandler);
			protocalMang.getHomeInfo();
		}

	}

	/**
	 * Created as a field initializer while the activity is constructed, so it is bound to the
	 * looper of the thread that constructs it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVER_PUSH:
				processServerMsg(msg);
				break;
			// Code 2 closes the protocol connection. Codes 274 and 275 only show download toasts.
			case 2:
				protocalMang.close();
				break;
			case MSG_HIDE_LOADING:
				hideLoading();
				break;
			case MSG_ACHIEVEMENT:
				achV.startAnimation(AnimationUtils.loadAnimation(
						HomeActivity.this, R.anim.shake_rotate));
				break;
			case MSG_BULLETIN:
				showBulletin(msg.arg1);
				break;
			case 274:
				ToastUtil.toast("开始下载...可回到桌面通知栏查看下载进度，建议更新版本后再进行游戏。");
				break;
			case 275:
				ToastUtil.toast("全民答题下载完成，请点击通知栏进行安装");
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showMembsIcon() {
		membsV.setVisibility(View.VISIBLE);
		// Slides the member icon down from half the parent's height above its place over 1.5 s,
		// with a bounce at the end.
		Animation tAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0);
		tAnimation.setDuration(1500l);
		tAnimation.setInterpolator(this, android.R.anim.bounce_interpolator);
		membsV.startAnimation(tAnimation);
	}

	/**
	 * Shows the bulletin in a focusable popup centred over membsV. The WebView loads bulletin.jsp,
	 * preferring cached content over the network.
	 */
	private void showBulletin(final int bVersion) {
		final View contentView = LayoutInflater.from(this).inflate(
				R.layout.bulletin, null);
		Animation tAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0);
		tAnimation.setDuration(500l);
		tAnimation.setInterpolator(this, android.R.anim.overshoot_interpolator);
		contentView.startAnimation(tAnimation);
		int height = getResources().getDimensionPixelSize(
				R.dimen.bulletin_width);
		final PopupWindow popUp = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popUp.setHeight(height);
		popUp.setFocusable(true);
		popUp.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.dialog_bg));
		popUp.showAtLocation(membsV, Gravity.CENTER, 0, 0);
		Button closeBt = (Button) contentView.findViewById(R.id.pop_close_bt);
		final WebView wbView = (WebView) contentView.findViewById(R.id.content);
		wbView.loadUrl(RequestFactory.URL_SERVER + "/bulletin.jsp");
		wbView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		wbView.setWebViewClient(new WebViewClient() {
			// Links clicked inside the bulletin load in the same WebView instead of leaving the
			// app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				wbView.loadUrl(url);
				return true;
			}
		});

		closeBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the bulletin version only when the popup is closed with this button.
				// Dismissing it any other way does not save it.
				if (popUp != null && popUp.isShowing()) {
					PreferencesUtil.saveBulletinV(bVersion);
					popUp.dismiss();
				}
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
