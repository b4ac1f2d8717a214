/*
 * Runs one match of a team quiz: it joins a room through ServerConn according to the launch
 * intent's "mode", then reacts to server pushes that arrive as MSG_SERVER_PUSH messages on
 * mHandler and are routed by their "cmd" field in processServerMsg. A "ques" push goes to
 * loadQuestion, which fills the answer keyboard and the empty answer slots and starts the static
 * answerTimer; its TimerTask ticks on a timer thread and posts back to mHandler for every view
 * change. Key taps fill slots in order, and a full set is checked against the decoded answerVal
 * and sent with sc.answer. Energy tools work in two taps: a toolbar icon is selected, then a
 * member icon is picked as the target, and refreshToolItemState unlocks icons by current energy.
 * Every cancel-and-clear of answerTimer on either thread is done under a lock on
 * StageActivity.class.
 */
package com.dorriro.onlineanswer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.FontManager;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.mina.ServerConn;
import com.dorriro.onlineanswer.ui.component.GameResultDialog;
import com.dorriro.onlineanswer.ui.component.MembBubbleIcon;
import com.dorriro.onlineanswer.ui.component.MembPanel;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.AnimationHelper;
import com.dorriro.onlineanswer.util.Constants;
import com.dorriro.onlineanswer.util.ExpressionUtil;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.Recorder;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.util.WordMixer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 比赛场景界面
 *
 */
public class StageActivity extends BaseActivity implements OnClickListener, OnMembIcClickListener, ToolEffectInterface,
		OnVolumeChangeListener {

	/**** hold the available energy tool images  ****/
	public static final int INDEX_BANG = 0;
	/**
	 * Together with INDEX_BANG, these values index ENG_COST, are stored as the tag of the selected
	 * tool icon and are sent as the tool id in useEnergyTool; onMembIconClick treats ids below 2
	 * (bang and rocket) as attacks that may not target one's own team.
	 */
	public static final int INDEX_ROCKET = 1;
	public static final int INDEX_ADD = 2;
	public static final int INDEX_SHIELD = 3;
	public static final int INDEX_CLOCK = 4;
	public static final int INDEX_MASK = 5;
	/**** hold the available energy tool images  ****/
	
	public static final int MSG_SERVER_PUSH = 1;
	/**
	 * Message codes handled by mHandler. MSG_SERVER_PUSH expects a JSON string in msg.obj,
	 * MSG_INCORRECT_BLINK carries an int array under "incorrectPos" and MSG_UPDATE_VOLUME carries
	 * an amplitude index in arg1.
	 */
	public static final int MSG_SHUTDOWN_CONN = 2;
	public static final int MSG_UPDATE_TIMER = 3;
	public static final int MSG_GAME_LOSS = 4;
	public static final int MSG_CONNECTION_FAIL = 5;
	public static final int MSG_INCORRECT_BLINK = 6;
	public static final int MSG_RESET_IMG = 7;
	public static final int MSG_UPDATE_TOTAL_TIME = 8;
	public static final int MSG_DISMISS_TOOL_TIP = 9;
	public static final int MSG_GAME_OVER = 16;
	public static final int MSG_FINISH = 17;
	public static final int MSG_UPDATE_WATING = 18;
	public static final int MSG_UPDATE_VOLUME = 19;
	
	/**
	 * Every keyboard button gets this same id in getView, so keys can't be told apart by id.
	 */
	public static final int ANSWER_KEY_ID = 1;
	/**
	 * Eleven amplitude drawables, indexed directly by msg.arg1 in MSG_UPDATE_VOLUME, so volume
	 * values from onVolumeChange must lie in 0..10.
	 */
	public static final int[] AMP_ARRAY = new int[]{R.drawable.amp_land_1, R.drawable.amp_land_2, 
		R.drawable.amp_land_3, R.drawable.amp_land_4, R.drawable.amp_land_5, R.drawable.amp_land_6,
		R.drawable.amp_land_7, R.drawable.amp_land_8, R.drawable.amp_land_9, R.drawable.amp_land_10,
		R.drawable.amp_land_11};
	/**
	 * Energy cost per INDEX_* value: bang 2, rocket 4, add 2, shield 3, clock 2, mask 2.
	 * refreshToolItemState uses the bang cost as the threshold for all four tools that cost 2.
	 */
	public static final int[] ENG_COST = new int[]{2, 4, 2, 3, 2, 2};
	
	/**
	 * Static and shared between the UI thread and the timer thread; each cancel-and-null of it in
	 * this class is done inside synchronized(StageActivity.class).
	 */
	public static Timer answerTimer;
	
	/**
	 * Whole-match countdown timer; cancelTmer cancels it and sets it to null.
	 */
	private Timer totalTimer;
	
	/**
	 * Uptime at the moment the record button is pressed; a release less than 1000 ms later
	 * discards the recording for upload.
	 */
	private long voiceBtnDownTime;
	/**
	 * --------------- application related variables--------------
	 */
	public static int teamId;
	/**
	 * Set from the "rs" intent extra (0 when absent); it sizes membPanel and is the key into
	 * GlobalVar.timeoutMap for totalTimeout.
	 */
	public static int roomSize = 0;
	/**
	 * Static, so it outlives this activity; it is set true by the "start" push and false on
	 * "gameover", on leaving and in onDestroy. It decides whether answers are sent, whether keys
	 * are clickable and whether MSG_GAME_OVER shows the result dialog.
	 */
	public static boolean isGameStarted = false;

	/**
	 * --------------- variables relevant to Message ---------------
	 */
	int timeout;
	/**
	 * Seconds left in the whole match; MSG_UPDATE_TOTAL_TIME displays it.
	 */
	private int totalTimeout;
	/**
	 * Encoded answer of the current question; WordMixer.decode yields the plain answer, whose
	 * length sets how many answer slots are built.
	 */
	String answerVal;
	/**
	 * Data of the last "gameover" push, kept until MSG_GAME_OVER shows it.
	 */
	private JSONObject gameOverData;
	/**
	 * Path of the latest recording, returned by Recorder.start and used for playback and upload.
	 */
	String voicePath;
	
	/**
	 * --------------- variables relevant to UI ---------------
	 */
	LinearLayout leftMembP;
	LinearLayout rightMembP;
	LinearLayout myAnswerP;
	GridView inputGrid;
	RelativeLayout quesPanel;
	TextView singleQuestionV;
	LinearLayout keywordQuesLy;
	/**
	 * Up to three keyword lines for type-2 questions; extra comma-separated parts are ignored.
	 */
	TextView[] keywordQues = new TextView[3];
	TextView helpToolNumV;
	TextView doubleToolTipV;
	TextView quesSeqV;
	TextView imgTitleV;
	RelativeLayout stageV;
	LinearLayout voiceLayout;
	TextView volumeAmpV;
	TextView playRecord;
	LinearLayout textLay;
	TextView recordV;
	TextView switcherV;
	
	/**** button views begin ****/
	ImageView removeWordsV;
	ImageView accelV;
	ImageView shieldV;
	ImageView addLifeV;
	ImageView rocketV;
	ImageView hammerV;
	/**
	 * Energy tool icon currently selected, or null; its tag holds the INDEX_* value sent when a
	 * target is clicked.
	 */
	private ImageView inUseButton;
	ImageButton helpV;
	ImageButton doubleV;
	/**** button views end ****/

	ImageView timerV;
	TextView timerVal;
	private TextView totalTime;
	ImageView imgV;
	TextView waitingV;
	ProgressBar loadingV;
	EditText inputMsgV;

	/**
	 * Shake animation played on the help button when four seconds are left.
	 */
	Animation jupmAnim;

	/**
	 * --------------- variables for tool usage ---------------
	 */
	int helpNum;
	/**
	 * Count of double-score charms reported by the server; a positive value enables the double
	 * button.
	 */
	int doubleNum;
	/**
	 * Seconds shown in the waiting text, counted down from 60 by MSG_UPDATE_WATING.
	 */
	int timeLeft = 60;

	/**
	 * --------------- encapsulate network related functions ---------------
	 */
	ProtocalManager protocalMang;

	/**
	 * Step counter for the wrong-character blink; hilightIncorrect resets it to 0 before each
	 * sequence.
	 */
	public int blink_count = 0;

	LayoutInflater mInflater;

	/**
	 * Holds the member icons of both teams and receives this activity as click listener, result
	 * listener and tool effector.
	 */
	MembPanel membPanel;
	/**
	 * Characters on the answer keyboard, always Constants.ANSWER_KEY_COUNT long; a null entry
	 * makes its key do nothing.
	 */
	String[] answerStrs = new String[Constants.ANSWER_KEY_COUNT];

	ServerConn sc;
	private RelativeLayout clockLy;
	private View energyToolbar;
	/**
	 * Team that must answer the current question; when it equals teamId, this player's side fills
	 * the slots.
	 */
	int quesDestTid;

	/**
	 * Id of the current question, sent back with every answer.
	 */
	int questionId;

	/**
	 * Horizontal distance the clock slides between questions; it stays 0 until the first question
	 * computes it.
	 */
	float moveDelta;

	/**
	 * A new Recorder is created on each press of the record button.
	 */
	Recorder mRecorder;

	/**
	 * True after this side sends a correct answer or finishes a help fill; the next question owned
	 * by the other team then shows the energy toolbar.
	 */
	boolean lastAnswerRight = false;

	LinearLayout inputArea;

	LinearLayout toolWarningLy;

	/**
	 * Builds the stage: binds views, wires the chat, voice and tool controls, shows the tool icons
	 * unlocked so far, registers mHandler with the protocol manager, joins the room for the
	 * intent's mode, then asks for the user's tools and starts the waiting countdown.
	 */
	@Override
	public void initView() {

		setContentView(R.layout.activity_stage);
		voiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
		
		volumeAmpV = (TextView) findViewById(R.id.volume_amp);
		playRecord = (TextView) findViewById(R.id.playRecord);
		textLay = (LinearLayout) findViewById(R.id.text_layout);
		recordV = (TextView) findViewById(R.id.record);
		switcherV = (TextView) findViewById(R.id.switcher);
		stageV = (RelativeLayout) findViewById(R.id.layout_stage);
		toolWarningLy = (LinearLayout) findViewById(R.id.tool_warning_ly);
		inputMsgV = (EditText) findViewById(R.id.input_msg);
		inputArea = (LinearLayout) findViewById(R.id.input_and_send);
		
		// Only IME_ACTION_UNSPECIFIED sends; returning true consumes every editor action, so
		// others neither send nor fall through.
		inputMsgV.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					sendText();
				}
				return true;
			}
		});
		
		listenClickOnView(R.id.chat);
		listenClickOnView(R.id.send);
		listenClickOnView(R.id.switcher);
		listenClickOnView(R.id.playRecord);
		
		// Press-to-talk: a press starts a fresh recording and shows the amplitude view, and a
		// release or cancel stops it. Returning true for the press is what makes Android deliver
		// the matching up or cancel event to this listener.
		recordV.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					mRecorder = new Recorder(StageActivity.this);
					voicePath = mRecorder.start(true);
					mRecorder.setVolumeChangeListener(StageActivity.this);
					if(playRecord.getVisibility() == View.VISIBLE) {
						playRecord.setVisibility(View.GONE);
					}
					volumeAmpV.setVisibility(View.VISIBLE);
					Animation showAnim = AnimationUtils.makeInAnimation(StageActivity.this, false);
					volumeAmpV.startAnimation(showAnim);
					voiceBtnDownTime = SystemClock.uptimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mRecorder.stop();
					Animation hideAnim = AnimationUtils.makeOutAnimation(StageActivity.this, true);
					hideAnim.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							volumeAmpV.setVisibility(View.GONE);
						}
					});
					volumeAmpV.startAnimation(hideAnim);
					// A hold under one second only shows a toast; the recording is neither offered
					// for playback nor uploaded.
					if(SystemClock.uptimeMillis() - voiceBtnDownTime < 1000) {
						ToastUtil.toast("时间太短，请按住说话");
					} else {
						playRecord.setVisibility(View.VISIBLE);
						// Upload only when the panel holds more than one member, so there is
						// someone to hear it.
						if(membPanel.getCount() > 1) {
							uploadFile();
						}
					}
				}
				return true;
			}
		});
		
		leftMembP = (LinearLayout) findViewById(R.id.left_membs);
		rightMembP = (LinearLayout) findViewById(R.id.right_membs);
		myAnswerP = (LinearLayout) findViewById(R.id.my_answer);
		helpV = (ImageButton) findViewById(R.id.help_tool);
		setHelpToolState(false);
		doubleV = (ImageButton) findViewById(R.id.double_tool);
		inputGrid = (GridView) findViewById(R.id.input_grid);
		inputGrid.setAdapter(mAdapter);

		quesPanel = (RelativeLayout) findViewById(R.id.question_panel);
		singleQuestionV = (TextView) findViewById(R.id.single_question);
		keywordQuesLy = (LinearLayout) findViewById(R.id.keyword_question);
		keywordQues[0] = (TextView) findViewById(R.id.first_ques);
		keywordQues[1] = (TextView) findViewById(R.id.snd_ques);
		keywordQues[2] = (TextView) findViewById(R.id.third_ques);
		helpToolNumV = (TextView) findViewById(R.id.help_tool_num_tip);
		doubleToolTipV = (TextView) findViewById(R.id.double_tool_num_tip);
		quesSeqV = (TextView) findViewById(R.id.question_seq);
		imgTitleV = (TextView) findViewById(R.id.img_title);
		imgV = (ImageView) findViewById(R.id.img);
		imgV.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Keeps the image square: its width is set to whatever height the layout gave it.
				int height = imgV.getHeight();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgV.getLayoutParams();
				// only a changed width is set, or every layout pass asks for another
				if (lp.width != height) {
				lp.width = height;
				imgV.setLayoutParams(lp);
				}
			}
		});
		waitingV = (TextView) findViewById(R.id.waiting);
		loadingV = (ProgressBar) findViewById(R.id.loading);

		roomSize = getIntent().getIntExtra("rs", 0);
		membPanel = new MembPanel(this, leftMembP, rightMembP);
		membPanel.init(roomSize);
		membPanel.setListener(this);
		membPanel.setOnGameResultListener(this);
		membPanel.setToolEffector(this);
		clockLy = (RelativeLayout) findViewById(R.id.clock_ly);
		energyToolbar = findViewById(R.id.energy_toolbar);
		
		hammerV = (ImageView)  findViewById(R.id.hammer);
		rocketV = (ImageView)  findViewById(R.id.lignt);
		addLifeV = (ImageView)  findViewById(R.id.add_life);
		shieldV = (ImageView)  findViewById(R.id.shield_icon);
		accelV = (ImageView)  findViewById(R.id.accelerate);
		removeWordsV = (ImageView)  findViewById(R.id.remove_words);

		// Unlock level kept in preferences and raised after every finished game; tools appear from
		// levels 1, 3, 5, 8 and 12 (add life, rocket, shield, accelerate, remove words), while the
		// hammer is always shown.
		int enabledToolId = PreferencesUtil.getCurToolId();
		if (enabledToolId >= 1) {
			addLifeV.setVisibility(View.VISIBLE);
			findViewById(R.id.addlife__cost).setVisibility(View.VISIBLE);
			findViewById(R.id.mask_addLife).setVisibility(View.VISIBLE);
		}
		if (enabledToolId >= 3) {
			rocketV.setVisibility(View.VISIBLE);
			findViewById(R.id.lignt_cost).setVisibility(View.VISIBLE);
			findViewById(R.id.mask_rocket).setVisibility(View.VISIBLE);
		}
		if (enabledToolId >= 5) {
			shieldV.setVisibility(View.VISIBLE);
			findViewById(R.id.shield_cost).setVisibility(View.VISIBLE);
			findViewById(R.id.mask_shield).setVisibility(View.VISIBLE);
		}
		if (enabledToolId >= 8) {
			accelV.setVisibility(View.VISIBLE);
			findViewById(R.id.accelerate_cost).setVisibility(View.VISIBLE);
			findViewById(R.id.mask_accelerate).setVisibility(View.VISIBLE);
		}
		if (enabledToolId >= 12) {
			removeWordsV.setVisibility(View.VISIBLE);
			findViewById(R.id.rmwords_cost).setVisibility(View.VISIBLE);
			findViewById(R.id.mask_rmwords).setVisibility(View.VISIBLE);
		}
		

		listenClickOnView(R.id.help_tool);
		listenClickOnView(R.id.hammer);
		listenClickOnView(R.id.lignt);
		listenClickOnView(R.id.add_life);
		listenClickOnView(R.id.shield_icon);
		listenClickOnView(R.id.accelerate);
		listenClickOnView(R.id.remove_words);
		listenClickOnView(R.id.top_close);
		
		timerV = (ImageView) findViewById(R.id.timer);
		timerVal = (TextView) findViewById(R.id.timer_val);
		totalTime = (TextView) findViewById(R.id.totalTime);
		totalTimeout = GlobalVar.timeoutMap.get(roomSize);
		// mHandler is handed to the protocol manager before any join below is sent.
		protocalMang = ProtocalManager.getInstance();
		protocalMang.setHandler(mHandler);
		sc = protocalMang.sc;
		String mode = getIntent().getStringExtra("mode");
		boolean isFromHome = getIntent().getBooleanExtra("isFromHome", false);
		int roomId = getIntent().getIntExtra("roomId", -1);
		// "select" needs a valid roomId, "new" and "fast" join room 0, and "chaccept" also passes
		// the challenger's uid; an unknown mode or a null connection joins nothing.
		if ("select".equals(mode)) {
			if (roomId != -1 && sc != null) {
				sc.join(roomSize, "select", roomId, false);
			}
		} else if ("new".equals(mode)) {
			if (sc != null) {
				sc.join(roomSize, "new", 0, false);
			}
		} else if ("fast".equals(mode)) {
			if (sc != null) {
				sc.join(roomSize, "fast", 0, isFromHome);
			}
		} else if ("chaccept".equals(mode)) {
			if(sc != null) {
				int challegeUid = getIntent().getIntExtra("challegeUid", 0);
				sc.join(roomSize, "chaccept", 0, false, challegeUid);
			}
		}
		mInflater = LayoutInflater.from(this);
		jupmAnim = AnimationUtils.loadAnimation(this, R.anim.jump_shake);

		getUserTool();
		// Starts the one-second waiting countdown that the "start" push stops.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_WATING, 1000);

	}

	/**
	 * Posts the user id and, for each returned tool with a positive "num", matches its product
	 * name: the help tool sets helpNum and its label, the double charm enables its button and
	 * click handling. The help button itself is enabled later by loadQuestion. On failure the
	 * method calls itself again, so the request repeats until it gets a response.
	 */
	private void getUserTool() {
		RequestParams params = new RequestParams("userid", GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_GET_USER_TOOL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					JSONArray array = resp.getJSONArray("data");
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject tool = array.getJSONObject(i);
							int num = tool.getInt("num");
							if (num > 0) {
								if ("锦囊妙计".equals(tool.getString("pname"))) {
									helpNum = num;
									helpToolNumV.setText("X" + helpNum);
								} else if ("双倍护符".equals(tool.getString("pname"))) {
									doubleNum = num;
									doubleV.setEnabled(true);
									doubleV.setClickable(true);
									doubleV.setColorFilter(null);
									doubleToolTipV.setText("点击开启");
									listenClickOnView(R.id.double_tool);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void handleFailureMessage(Throwable throwable, String content) {
				super.handleFailureMessage(throwable, content);
				getUserTool();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		FontManager.applyNumberFont(timerVal);
	}

	/**
	 * Created while the activity is built on the main thread, so it runs on the main looper; timer
	 * tasks, the recorder callback and server pushes post here to change views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVER_PUSH:
				processServerMsg(msg);
				break;
			case MSG_SHUTDOWN_CONN:
				protocalMang.close();
				break;
			case MSG_UPDATE_TIMER:
				// At 5 seconds the clock switches to the warning animation; at 4 seconds the help
				// button shakes with a sound, but only for the answering side. loadQuestion
				// restores the plain clock image.
				timerVal.setText("" + timeout);
				if (timeout == 5) {
					timerV.setBackgroundResource(R.anim.timer_warning);
					AnimationDrawable ad = (AnimationDrawable) timerV.getBackground();
					ad.start();
				} else if (timeout == 4) {
					if (quesDestTid == teamId) {
						helpV.startAnimation(jupmAnim);
						SoundManager.playDudu();
					}
				}
				break;
			case MSG_GAME_LOSS:
				new CustomAlertDialog.Builder(StageActivity.this).setTitle("提示")
						.setMessage("哎， 真遗憾，没答上来， 再接再厉哦").setPositiveButton("退出比赛", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
				break;
			// Ignored while a match is running, so the post made after each attack animation only
			// shows the dialog once "gameover" has cleared isGameStarted.
			case MSG_GAME_OVER:
				if(!isGameStarted) {
					cancelTmer();
					GameResultDialog dialog = new GameResultDialog(StageActivity.this, R.style.dialog);
					membPanel.bindGameResultData(gameOverData);
					try {
						dialog.setData(gameOverData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.setCancelable(false);
					dialog.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.game_ok:
								finish();
								break;
							case R.id.game_again:
								// Restarts the stage with the launch extras carried over by
								// fillIn, so the new activity joins the same way.
								Intent intent = new Intent(StageActivity.this, StageActivity.class);
								intent.fillIn(getIntent(), Intent.FILL_IN_DATA);
								startActivity(intent);
								finish();
								break;
							default:
								break;
							}
						}
					});
					dialog.show();
				}
				break;
			case MSG_CONNECTION_FAIL:
				new CustomAlertDialog.Builder(StageActivity.this).setTitle("提示").setMessage("无法开始游戏， 请检查手机网络是否连接？")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
				break;
			case MSG_INCORRECT_BLINK:
				// Colours alternate per step, 200 ms apart. Traced from 0: steps 0..4 each
				// reschedule and show red, white, red, white, red; step 5 shows white, resets the
				// count and then increments it to 1, so six steps run and the text ends white.
				int textColor;
				if (blink_count % 2 == 0) {
					textColor = Color.RED;
				} else {
					textColor = Color.WHITE;
				}
				int[] incorrect = msg.getData().getIntArray("incorrectPos");
				for (int i = 0; i < incorrect.length; i++) {
					// Skips positions that no longer have a slot, for instance after a new
					// question rebuilt the panel.
					if (myAnswerP.getChildCount() > incorrect[i]) {
						Button btn = (Button) myAnswerP.getChildAt(incorrect[i]).findViewById(R.id.answer_item);
						btn.setTextColor(textColor);
					}
				}
				if (blink_count <= 4) {
					Message newMsg = mHandler.obtainMessage(MSG_INCORRECT_BLINK);
					// Copies the bundle so the positions travel with the next step.
					newMsg.copyFrom(msg);
					mHandler.sendMessageDelayed(newMsg, 200);
				} else {
					blink_count = 0;
				}
				blink_count++;
				break;
			case MSG_RESET_IMG:
				if (imgV.getVisibility() == View.VISIBLE) {
					imgV.setVisibility(View.GONE);
				}
				break;
			case MSG_UPDATE_TOTAL_TIME:
				// The total-time task posts only once 60 or fewer seconds remain, so the label
				// becomes visible on the first post.
				if(totalTimeout == 60) {
					totalTime.setVisibility(View.VISIBLE);
				}
				totalTime.setText(Html.fromHtml("比赛剩余:<font color=#ff0000>" + totalTimeout + "</font>秒"));
				break;
			case MSG_DISMISS_TOOL_TIP:
				helpToolNumV.setVisibility(View.GONE);
				doubleToolTipV.setVisibility(View.GONE);
				break;
			case MSG_FINISH:
				finish();
				break;
			case MSG_UPDATE_WATING:
				// Shows 60 down to 0; after 0 the value drops to -1 and no further update is
				// posted.
				waitingV.setText("智力挑战书已发出，\n小伙伴正在拿着手机赶过来，\n您等会哟(" + timeLeft + ")...");
				timeLeft--;
				if (timeLeft >= 0) {
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_WATING, 1000);
				}
				break;
			case MSG_UPDATE_VOLUME:
				// arg1 indexes AMP_ARRAY directly.
				volumeAmpV.setBackgroundResource(AMP_ARRAY[msg.arg1]);
				break;
			default:
				break;

			}
		}

	};

	/**
	 * The answer timer is cancelled under the class lock because its own TimerTask also cancels
	 * and clears it from the timer thread.
	 */
	private void cancelTmer() {
		if (totalTimer != null) {
			totalTimer.cancel();
			totalTimer = null;
		}
		synchronized (StageActivity.class) {
			if(answerTimer != null) {
				answerTimer.cancel();
				answerTimer = null;
			}
		}
	}

	/**
	 * 
	 * @param v
	 * @return false if this item is already in focus, otherwise return true
	 */
	private boolean setToolItemFocused(View v) {

		// Toggle behaviour: clicking the selected icon again clears the selection and the team
		// highlight; clicking another icon moves the selection to it.
		if (inUseButton != null) {
			// cancel the status of inUseButton
			inUseButton.setBackgroundResource(R.drawable.tool_background);
			membPanel.removeTeamFocus();
			if (inUseButton.getId() == v.getId()) {
				inUseButton = null;
				return false;
			}
			inUseButton = null;
		}

		// setup the select background of the button
		v.setBackgroundResource(R.drawable.tool_selected);
		inUseButton = (ImageView) v;
		return true;
	}

	/**
	 * Disables all tools and masks every unlocked one, then unmasks by energy. For example, with
	 * energy 3 the hammer, remove-words, accelerate and add-life icons (cost 2) and the shield
	 * (cost 3) become usable, while the rocket (cost 4) stays masked. Runs on "start",
	 * "usenergytool" and "loadenergy" pushes.
	 */
	private void refreshToolItemState() {
		int energy = membPanel.getCurrenUser().getEnergy();
		// 把点击事件都取消
		hammerV.setClickable(false);
		rocketV.setClickable(false);
		addLifeV.setClickable(false);
		accelV.setClickable(false);
		shieldV.setClickable(false);
		removeWordsV.setClickable(false);
		// 将遮罩层显示出来
		findViewById(R.id.mask_hammer).setVisibility(View.VISIBLE);
		int usefulTid = PreferencesUtil.getCurToolId();
		if(usefulTid >= 1) {
			findViewById(R.id.mask_addLife).setVisibility(View.VISIBLE);
		}
		if(usefulTid >= 3) {
			findViewById(R.id.mask_rocket).setVisibility(View.VISIBLE);
		}
		if(usefulTid >= 5) {
			findViewById(R.id.mask_shield).setVisibility(View.VISIBLE);
		}
		if(usefulTid >= 8) {
			findViewById(R.id.mask_accelerate).setVisibility(View.VISIBLE);
		}
		if(usefulTid >= 12) {
			findViewById(R.id.mask_rmwords).setVisibility(View.VISIBLE);
		}
		if (energy >= ENG_COST[INDEX_BANG]) {
			hammerV.setClickable(true);
			removeWordsV.setClickable(true);
			accelV.setClickable(true);
			addLifeV.setClickable(true);
			findViewById(R.id.mask_accelerate).setVisibility(View.INVISIBLE);
			findViewById(R.id.mask_addLife).setVisibility(View.INVISIBLE);
			findViewById(R.id.mask_hammer).setVisibility(View.INVISIBLE);
			findViewById(R.id.mask_rmwords).setVisibility(View.INVISIBLE);
		}
		if (energy >= ENG_COST[INDEX_SHIELD]) {
			shieldV.setClickable(true);
			findViewById(R.id.mask_shield).setVisibility(View.INVISIBLE);
		}
		if (energy >= ENG_COST[INDEX_ROCKET]) {
			rocketV.setClickable(true);
			findViewById(R.id.mask_rocket).setVisibility(View.INVISIBLE);
		}

	}

	private void warHorn() {
		sc.warnHorn();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_close:
			onBackPressed();
			break;
		case R.id.help_tool:
			setRightAnswer();
			break;
		case R.id.double_tool:
			// The double charm is switched on once; a second tap only reports that it is already
			// on.
			if (membPanel.getCurrentUIcon() != null) {
				if (membPanel.getCurrentUIcon().isOnDouble()) {
					ToastUtil.toast("已开启双倍护符");
				} else {
					membPanel.getCurrentUIcon().setOnDouble();
					sc.useDouble();
					ToastUtil.toast("已开启双倍护符，比赛的智力值积累翻倍啦。");
				}
			}
			break;
		case R.id.chat:
			// Toggles the text input row with a slide in or out.
			if (inputArea.getVisibility() == View.VISIBLE)
				AnimationHelper.pushLeft(inputArea, this);
			else {
				inputArea.setVisibility(View.VISIBLE);
				inputArea.startAnimation(AnimationUtils.makeInAnimation(this, true));
			}
			break;
		case R.id.switcher:
			if (voiceLayout.getVisibility() == View.VISIBLE) {
				voiceLayout.setVisibility(View.GONE);
				textLay.setVisibility(View.VISIBLE);
			} else {
				voiceLayout.setVisibility(View.VISIBLE);
				textLay.setVisibility(View.GONE);
			}
			break;
		case R.id.playRecord:
			// Plays the latest recording with an animated background and puts the static icon back
			// when playback completes; playback errors are only printed.
			if(voicePath != null) {
				try {
					SoundManager.playFile(voicePath, new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							AnimationDrawable anim = (AnimationDrawable) playRecord.getBackground();  
							anim.stop(); 
							playRecord.setBackgroundResource(R.drawable.voice_node);
						}
						
						
					});
					playRecord.setBackgroundResource(R.anim.voice_anim);
					AnimationDrawable anim = (AnimationDrawable) playRecord.getBackground();  
			        anim.start(); 
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.send:
			sendText();
			break;
		case R.id.hammer:
			// Each tool case checks its own cost again before selecting. 1 ^ teamId is the
			// opposing team for team ids 0 and 1, so attack, accelerate and remove-words highlight
			// opponents, while add life and shield highlight one's own team.
			int energy = membPanel.getCurrenUser().getEnergy();
			if (energy >= ENG_COST[INDEX_BANG]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_BANG);
					membPanel.setTeamFocus(1 ^ teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		case R.id.lignt:
			int energy2 = membPanel.getCurrenUser().getEnergy();
			if (energy2 >= ENG_COST[INDEX_ROCKET]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_ROCKET);
					membPanel.setTeamFocus(1 ^ teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		case R.id.add_life:
			int energy3 = membPanel.getCurrenUser().getEnergy();
			if (energy3 >= ENG_COST[INDEX_ADD]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_ADD);
					membPanel.setTeamFocus(teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		case R.id.shield_icon:
			int energy4 = membPanel.getCurrenUser().getEnergy();
			if (energy4 >= ENG_COST[INDEX_SHIELD]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_SHIELD);
					membPanel.setTeamFocus(teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		case R.id.accelerate:
			int energy5 = membPanel.getCurrenUser().getEnergy();
			if (energy5 >= ENG_COST[INDEX_CLOCK]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_CLOCK);
					membPanel.setTeamFocus(1 ^ teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		case R.id.remove_words:
			int energy6 = membPanel.getCurrenUser().getEnergy();
			if (energy6 >= ENG_COST[INDEX_MASK]) {
				if (setToolItemFocused(v)) {
					inUseButton.setTag(INDEX_MASK);
					membPanel.setTeamFocus(1 ^ teamId, true);
				}
			} else {
				ToastUtil.toast("能量不够");
			}
			break;
		}
	}

	/**
	 * sc.speak returns the message JSON, which is shown locally at once before the input is
	 * cleared.
	 */
	private void sendText() {
		if(!TextUtils.isEmpty(inputMsgV.getText())) {
			JSONObject json = sc.speak(inputMsgV.getText().toString().trim());
			membPanel.loadUserSpeak(json);
			inputMsgV.setText("");
		}
	}

	/**
	 * Fills the first slot whose tag is null, so a slot cleared by removeAnswer is refilled before
	 * later ones; keys are not used up, so one character may be placed several times. Once every
	 * slot is filled and the match is running, the answer is sent whether or not it is right: a
	 * right one stops the countdown first, a wrong one blinks the wrong characters.
	 */
	public void onAnswerKeyClick(int pos) {
		if (answerStrs[pos] == null)
			return;
		// find the first empty answer slot
		int answerIndex = -1;
		Button btn = null;

		for (int i = 0; i < myAnswerP.getChildCount(); i++) {
			btn = (Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item);
			if (btn.getTag() == null) {
				answerIndex = i;
				break;
			}
		}

		if (answerIndex == -1) {
			ToastUtil.toast("请先点击删除错误文字");
			return;
		}

		btn.setText(answerStrs[pos]);
		btn.setTag(answerStrs[pos]);

		// if user already fill all the answer, we send it to server.
		boolean isAllSet = true;
		for (int i = 0; i < myAnswerP.getChildCount(); i++) {
			Button btn1 = (Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item);
			if (btn1.getTag() == null) {
				isAllSet = false;
				break;
			}
		}

		if (isAllSet) {
			String answ = getCurrentAnswer();
			String correct = WordMixer.decode(answerVal);
			if (isGameStarted) {
				if (answ.equals(correct)) {
					if(answerTimer != null) {
						synchronized (StageActivity.class) {
							if (answerTimer != null) {
								answerTimer.cancel();
								answerTimer = null;
							}
						}
					}
					sc.answer(getCurrentAnswer(), questionId);
					lastAnswerRight = true;
				} else {
					sc.answer(getCurrentAnswer(), questionId);
					hilightIncorrect(answ, correct);
				}
			}

		}
	}

	/**
	 * Collects positions where the characters differ, reading the correct answer at each index of
	 * the user's. Example: "ABCD" against "ABDC" gives {2, 3}. The slot count equals the decoded
	 * answer's length, so both strings match in length.
	 */
	private void hilightIncorrect(String userAnswer, String correct) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < userAnswer.length(); i++) {
			if (userAnswer.charAt(i) != correct.charAt(i)) {
				list.add(i);
			}
		}

		int[] data = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			data[i] = list.get(i);
		}
		final Message msg = mHandler.obtainMessage(MSG_INCORRECT_BLINK);
		Bundle bundle = new Bundle();
		bundle.putIntArray("incorrectPos", data);
		msg.setData(bundle);
		blink_count = 0;
		mHandler.sendMessage(msg);
	}

	/**
	 * Concatenates slot texts in order; empty slots add nothing, so a partly filled answer is
	 * shorter than the correct one.
	 */
	private String getCurrentAnswer() {
		String str = "";
		for (int i = 0; i < myAnswerP.getChildCount(); i++) {
			str += ((Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item)).getText();
		}
		return str;
	}

	/**
	 * Clearing both text and tag is what makes onAnswerKeyClick treat the slot as empty.
	 */
	protected void removeAnswer(View view) {
		Button btn = (Button) view;
		btn.setText(null);
		btn.setTag(null);
	}

	/**
	 * A new key view is inflated on every call. Keys are clickable only when this player's team
	 * answers and the match is running, and loadQuestion calls notifyDataSetChanged after setting
	 * quesDestTid so the keys match the new question's owner.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return answerStrs.length;
		}

		@Override
		public Object getItem(int position) {
			return answerStrs[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.answer_grid_item, null);
			Button ansBtn = (Button) view.findViewById(R.id.answer_item);
			ansBtn.setId(ANSWER_KEY_ID);
			ansBtn.setText(answerStrs[position]);
			if (quesDestTid == teamId && isGameStarted) {
				ansBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onAnswerKeyClick(position);
					}

				});
			} else {
				ansBtn.setEnabled(false);
				ansBtn.setClickable(false);
				ansBtn.setTextColor(getResources().getColor(R.color.gray));
			}

			return view;
		}

	};

	/**
	 * Resets the static flag, which would otherwise carry into the next stage, and removes queued
	 * messages so delayed posts (waiting countdown, blink, game over) never reach the destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (sc != null) {
			sc.quit();
			sc = null;
		}
		isGameStarted = false;
		cancelTmer();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// During a match leaving needs confirmation; "坚持退出" quits the room and stops both timers
		// before finishing.
		if (isGameStarted) {
			new CustomAlertDialog.Builder(this).setTitle("提示").setMessage("比赛正在进行，不要扫兴嘛").setIcon(R.drawable.consultant)
					.setPositiveButton("留下吧", null).setNegativeButton("坚持退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (sc != null) {
								sc.quit();
								sc = null;
							}
							isGameStarted = false;
							cancelTmer();
							StageActivity.this.finish();
						}
					}).create().show();
		} else {
			if (sc != null) {
				sc.quit();
				sc = null;
			}
			isGameStarted = false;
			StageActivity.this.finish();
		}

	}

	/**
	 * Distance from the clock's left-margin position to its right-margin position. Example: screen
	 * 1080, clock 200, margin 20 gives 1080 - 20 - 200 - 20 = 840 pixels.
	 */
	private int getClockMoveDelta() {
		Resources rs = getResources();
		int screenWidth = rs.getDisplayMetrics().widthPixels;

		clockLy.measure(0, 0);
		int clockWidth = clockLy.getWidth();
		int margin = rs.getDimensionPixelSize(R.dimen.colck_margin);

		return screenWidth - margin - clockWidth - margin;
	}	
	
	/**
	 * Parses msg.obj as JSON and dispatches on "cmd"; any JSONException is printed and the rest of
	 * that message is dropped.
	 */
	private void processServerMsg(final Message msg) {
		JSONObject json;
		try {
			json = new JSONObject((String) msg.obj);
			String cmd = json.getString("cmd");
			if ("speak".equals(cmd)) {
				json = json.getJSONObject("data");
				membPanel.loadUserSpeak(json);
			} else if ("usedouble".equals(cmd)) {
				membPanel.loadUserDouble(json.getJSONObject("data").getInt("userid"));
			} else if ("loadMemb".equals(cmd)) {
				// 读取成员信息
				membPanel.loadMembs(json.getJSONArray("data"));
			} else if ("start".equals(cmd)) {
				// Marks the match as started, replies ready, swaps the waiting text for the
				// loading text and stops the waiting countdown.
				isGameStarted = true;
				sc.ready();
				membPanel.hideSpeech();
				waitingV.setText("正在努力加载题目, 请稍后...");
				refreshToolItemState();
				mHandler.removeMessages(MSG_UPDATE_WATING);
			} else if ("reopen".equals(cmd)) {
				// nothing to do
			} else if ("ques".equals(cmd)) {
				waitingV.setVisibility(View.GONE);
				loadQuestion(json);
			} else if ("answer".equals(cmd)) {
				json = json.getJSONObject("data");
				synchronized (StageActivity.class) {
					// A right answer from either side stops the local countdown.
					if (json.getInt("isright") == 1 && answerTimer != null) {
						answerTimer.cancel();
					}
				}
				membPanel.refreshAnswer(json);
			} else if ("offline".equals(cmd)) {
				int userId = json.getJSONObject("data").getInt("userid");
				membPanel.getMembIcon(userId).setOffline();
			} else if ("quit".equals(cmd)) {
				membPanel.loadUserQuit(json.getJSONObject("data"));
			} else if ("usenergytool".equals(cmd)) {
				json = json.getJSONObject("data");
				membPanel.processEnergyTool(json);
				refreshToolItemState();
			} else if ("alert".equals(cmd)) {
				String result = json.getJSONObject("data").getString("authresult");
				if ("pass".equals(result)) {
					ToastUtil.toast("上线成功");
				} else {
					new CustomAlertDialog.Builder(this).setTitle("提示").setMessage("身份验证失败，请重新登录")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create().show();
				}
			} else if ("loadenergy".equals(cmd)) {
				membPanel.loadEnergy(json.getJSONArray("data"));
				refreshToolItemState();
			} else if ("gameover".equals(cmd)) {
				if(sc != null) {	//防止已经退出比赛的用户接收到比赛结束信息
					json = json.getJSONObject("data");
					isGameStarted = false;
					gameOverData = json;
					// Each finished game raises the unlock level read by initView and
					// refreshToolItemState.
					PreferencesUtil.increaseToolId();
					// Only these three endings show the result at once; for any other ending the
					// dialog waits for a later MSG_GAME_OVER, such as the one onStageAttack posts
					// after an attack animation.
					if(json.getBoolean("isQuesOver") || json.getBoolean("isquitover") ||
							json.getBoolean("isqqt"))
						mHandler.sendEmptyMessage(MSG_GAME_OVER);
				}
			} 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Draws a cloud image over the first character of the keyword; for empty content the span
	 * covers nothing.
	 */
	private SpannableString getMixSpannable(String content) {
		SpannableString sps = new SpannableString(content);
		Drawable cloud = getResources().getDrawable(R.drawable.cloud);
		cloud.setBounds(0, 0, cloud.getIntrinsicWidth(), cloud.getIntrinsicHeight());
		ImageSpan imgspan = new ImageSpan(cloud);
		// the cloud covers the keyword's first character
		sps.setSpan(imgspan, 0, Math.min(1, content.length()), Spannable.SPAN_POINT_MARK);
		return sps;
	}
	
	/**
	 * Resets the question area for a new "ques" push: shows the text, keywords or image by type,
	 * restarts the countdown, records which team answers, rebuilds the keyboard and answer slots,
	 * and sets the tool states. A JSONException stops it partway, and processServerMsg catches it.
	 */
	private void loadQuestion(JSONObject json) throws JSONException {

		JSONObject quesObj = json.getJSONObject("data");
		questionId = quesObj.getInt("qid");
		boolean isMixed = quesObj.getBoolean("mixed");
		String content = quesObj.getString("content");
		SpannableString sps = null;
		if(isMixed) {
			sps = ExpressionUtil.getExpressionString(this, content, "@");
		}
		
		int seq = quesObj.getInt("seq");
		quesSeqV.setText("第" + seq + "题");

		// The server sends milliseconds; for example 30000 becomes 30 seconds.
		timeout = quesObj.getInt("timeout") / 1000;

		if (moveDelta == 0) {
			moveDelta = getClockMoveDelta();
		}
		// 移动钟表位置并有动画效果
		if (seq > 1) {
			Animation translateIn;
			if (seq % 2 == 1) {
				translateIn = new TranslateAnimation(moveDelta, 0, 0, 0);
			} else {
				translateIn = new TranslateAnimation(0, moveDelta, 0, 0);
			}
			translateIn.setDuration(500);
			translateIn.setFillAfter(true);
			clockLy.startAnimation(translateIn);
		}

		// 首先显示0秒
		timerVal.setText("0");
		timerV.setBackgroundResource(R.drawable.digit_time);

		int type = quesObj.getInt("type");
		// Type 1 is a single text, type 2 up to three keywords split on an ASCII or full-width
		// comma, and type 3 a titled image loaded from RequestFactory.URL_FILE_PATH plus the "url"
		// value.
		if (type == 1) {
			// single word question
			singleQuestionV.setVisibility(View.VISIBLE);
			keywordQuesLy.setVisibility(View.GONE);
			imgTitleV.setVisibility(View.GONE);
			if(isMixed) {
				singleQuestionV.setText(sps);
			} else {
				singleQuestionV.setText(content);
			}

			mHandler.sendEmptyMessage(MSG_RESET_IMG);
		} else if (type == 2) {
			singleQuestionV.setVisibility(View.GONE);
			keywordQuesLy.setVisibility(View.VISIBLE);
			imgTitleV.setVisibility(View.GONE);
			String[] str = content.split(",|，");
			if (str != null) {
				for (int i = 0; i < str.length && i < 3; i++) {
					// Mixed keywords get the cloud image instead of the expression markup used for
					// the other types.
					if(isMixed) {
						keywordQues[i].setText(getMixSpannable(str[i].trim()));
					} else {
						keywordQues[i].setText(str[i].trim());
					}
				}
			}
			mHandler.sendEmptyMessage(MSG_RESET_IMG);
		} else if (type == 3) {
			keywordQuesLy.setVisibility(View.GONE);
			singleQuestionV.setVisibility(View.GONE);
			imgTitleV.setVisibility(View.VISIBLE);
			if(isMixed) {
				imgTitleV.setText(sps);
			} else {
				imgTitleV.setText(content);
			}
			imgV.setVisibility(View.VISIBLE);
			String url = quesObj.getString("url");
			DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheOnDisc(true).showImageOnLoading(R.drawable.img_default).build();
			ImageLoader.getInstance().displayImage(RequestFactory.URL_FILE_PATH + url, imgV, options);
		}

		// Runs on the timer thread each second, first after one second: it decrements timeout and
		// posts a display update. When it reaches 0, the answering side submits whatever is
		// filled, the image is hidden and the timer cancels itself. With timeout 30 the submission
		// happens about 30 seconds after scheduling.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timeout--;
				LogX.print("Timer Task==");
				mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
				if (timeout == 0) {
					if (quesDestTid == teamId && isGameStarted) {
						// 提交用户当前的答案
						String answ = getCurrentAnswer();
						if (sc != null)
							sc.answer(answ, questionId);
					}
					mHandler.sendEmptyMessage(MSG_RESET_IMG);
					if(answerTimer != null) {
						synchronized (StageActivity.class) {
							if (answerTimer != null) {
								answerTimer.cancel();
								answerTimer = null;
							}
						}
					}
				}
			}
		}; // end of timer task
		synchronized (StageActivity.class) {
			// the previous question's countdown stops when the next question comes
			if (answerTimer != null)
				answerTimer.cancel();
			// A daemon Timer, so its thread doesn't keep the process alive.
			answerTimer = new Timer(true);

			answerTimer.schedule(task, 1000, 1000);
		}
		quesDestTid = quesObj.getInt("destTid");
		membPanel.setQuesTeamState(quesDestTid);
		membPanel.removeTeamFocus();
		// The answering side hides the energy toolbar, clears lastAnswerRight and gets the help
		// button if any help is left; the other side loses help and sees the toolbar only if its
		// last answer was right.
		if (teamId == quesDestTid) {
			energyToolbar.setVisibility(View.GONE);

			lastAnswerRight = false;
			if (helpNum > 0)
				setHelpToolState(true);

		} else {
			setHelpToolState(false);
			if (lastAnswerRight) {
				energyToolbar.setVisibility(View.VISIBLE);
			}
		}

		// Before the "start" push, tools stay hidden and help stays off whoever owns the question.
		if (!isGameStarted) {
			energyToolbar.setVisibility(View.GONE);
			setHelpToolState(false);
		}
		// Reads exactly ANSWER_KEY_COUNT keys; a shorter array throws JSONException here, before
		// the old answer slots are removed.
		JSONArray answerKeys = quesObj.getJSONArray("answerKeys");
		int i = 0;
		for (; i < Constants.ANSWER_KEY_COUNT; i++) {
			answerStrs[i] = answerKeys.getString(i);
		}
		mAdapter.notifyDataSetChanged();

		myAnswerP.removeAllViews();
		answerVal = quesObj.getString("answerVal");
		View.OnClickListener ansOnClick = new OnClickListener() {
			@Override
			public void onClick(View view) {
				removeAnswer(view);
			}
		};
		// Only the answering side gets slots, one per character of the decoded answer; other
		// players have none, so getCurrentAnswer returns an empty string for them.
		if (teamId == quesDestTid && isGameStarted) {
			String answStr = WordMixer.decode(answerVal);
			int rightAnswerNum = answStr.length();
			for (int j = 0; j < rightAnswerNum; j++) {
				View answerV = mInflater.inflate(R.layout.answer_grid_item, null);
				Button btn = (Button) answerV.findViewById(R.id.answer_item);
				btn.setOnClickListener(ansOnClick);
				myAnswerP.addView(answerV);
			}
		}

	}

	private void setHelpToolState(boolean isEnabled) {
		// A disabled help button is also tinted with the dead colour; enabling it removes the
		// tint.
		helpV.setEnabled(isEnabled);
		helpV.setClickable(isEnabled);
		if (!isEnabled)
			helpV.setColorFilter(getResources().getColor(R.color.dead_color));
		else {
			helpV.setColorFilter(null);
		}
	}

	@Override
	public void onMembIconClick(MembBubbleIcon icon) {
		// With a tool selected, the target is checked: bang and rocket can't hit one's own team,
		// and add life only heals one's own team and not at life 100; shield, clock and mask have
		// no check here. A valid target sends the tool and clears the selection. With no tool
		// selected, the click opens the member's profile.
		if (inUseButton != null) {
			int toolid = (Integer) inUseButton.getTag();
			if (toolid < 2 && icon.userInfo.getTeam() == teamId) {
				ToastUtil.toast("不能攻击己方");
			} else if (toolid == INDEX_ADD && icon.userInfo.getTeam() != teamId) {
				ToastUtil.toast("只能给己方加血");
			} else if (toolid == INDEX_ADD && icon.userInfo.getLife() == 100) {
				ToastUtil.toast("当前满血，无法使用加血药剂");
			} else {
				sc.useEnergyTool(toolid, icon.userInfo.getUserid());
				inUseButton.setBackgroundResource(R.drawable.tool_background);
				inUseButton = null;
				switch (toolid) {
				case INDEX_BANG:
					break;
				case INDEX_ROCKET:
					break;
				case INDEX_ADD:
					break;
				case INDEX_SHIELD:
					shieldAnimation(icon);
					break;
				case INDEX_CLOCK:
					break;
				case INDEX_MASK:
					break;
				default:
					break;
				}
			}
		} else {
			icon.showQuickProfile();
		}
	}

	private void shieldAnimation(MembBubbleIcon icon) {
	}
	/**
	 * Flies a projectile from the user's icon to the target over 2 seconds: a random bang bitmap,
	 * or an animated rocket facing the target's side; other tool ids get a 0-by-0 view. When it
	 * lands, the target shakes and takes the new life, and MSG_GAME_OVER is posted 2 seconds
	 * later.
	 */
	@Override
	public void onStageAttack(MembBubbleIcon from, final MembBubbleIcon icon, final int toolid, final int newLife,
			final String toolUserName) {
		final MembBubbleIcon startIcon = from;
		int[] startXY = startIcon.getAnimationPoint();
		int[] endXY = icon.getAnimationPoint();
		final ImageView attackTool = new ImageView(this);
		int width = 0;
		int height = 0;
		if (toolid == INDEX_BANG) {
			Bitmap bmp = ImgResManager.getRandomBang();
			width = getResources().getDimensionPixelSize(R.dimen.bang_width);
			height = getResources().getDimensionPixelSize(R.dimen.bang_width);
			
			if(icon.userInfo.getTeam() == 0) {
				//flip the image
				 Matrix matrix = new Matrix();   
			        // Negating the x scale flips the bitmap left to right so it faces team 0.
			        float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};   
			        matrix.setValues(mirrorY);   
			        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
			attackTool.setImageBitmap(bmp);
		} else if (toolid == INDEX_ROCKET) {
			width = getResources().getDimensionPixelSize(R.dimen.rocket_width);
			height = getResources().getDimensionPixelSize(R.dimen.rocket_height);
			if(icon.userInfo.getTeam() == 0) {
				attackTool.setBackgroundResource(R.anim.rocket_attack_left);
			} else {
				attackTool.setBackgroundResource(R.anim.rocket_attack);
			}
			AnimationDrawable ad = (AnimationDrawable) attackTool.getBackground();
			ad.start();
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		attackTool.setLayoutParams(lp);
		stageV.addView(attackTool);

		// The added view sits at the stage's top-left corner, so these offsets act as positions
		// within stageV.
		TranslateAnimation transAnim = new TranslateAnimation(startXY[0], endXY[0], startXY[1], endXY[1]);
		transAnim.setDuration(2000);
		transAnim.setFillAfter(true);
		transAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				startIcon.fire();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stageV.removeView(attackTool);
				icon.avatarShake(toolid);
				icon.onAttack(toolid, newLife, toolUserName);
				mHandler.sendEmptyMessageDelayed(MSG_GAME_OVER, 2000);
			}

		});
		attackTool.startAnimation(transAnim);
	}

	/**
	 * Counts totalTimeout down once a second on a daemon timer, posts display updates once 60 or
	 * fewer seconds remain, and cancels itself at 0.
	 */
	private void startTotalTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				totalTimeout--;
				if(totalTimeout <= 60) {
					mHandler.sendEmptyMessage(MSG_UPDATE_TOTAL_TIME);
				}
				if(totalTimeout == 0) {
					totalTimer.cancel();
				}
			}
		};
		totalTimer = new Timer(true);
		totalTimer.schedule(task, 1000, 1000);
	}
	
	/**
	 * Types the decoded answer into the slots one character every 100 ms through a main-thread
	 * handler, then stops the countdown and sends it. For a 4-character answer, writes happen at
	 * 0, 100, 200 and 300 ms and the answer goes out at 400 ms. It needs one slot per character,
	 * which only the answering side has, and help is enabled only for that side.
	 */
	private void setRightAnswer() {
		if (answerVal != null) {
			String answ = WordMixer.decode(answerVal);
			// 开始逐字替换
			Handler lHandler = new Handler() {
				private Message newMsg;

				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 < answ.length()) {
						Button btn = (Button) myAnswerP.getChildAt(msg.arg1).findViewById(R.id.answer_item);
						String txt = answ.substring(msg.arg1, msg.arg1 + 1);
						btn.setText(txt);

						newMsg = obtainMessage(0);
						newMsg.arg1 = msg.arg1 + 1;
						sendMessageDelayed(newMsg, 100);
					} else {
						if(answerTimer != null) {
							synchronized (StageActivity.class) {
								if (answerTimer != null) {
									answerTimer.cancel();
									answerTimer = null;
								}
							}
						}
						sc.answer(getCurrentAnswer(), questionId);
						lastAnswerRight = true;
					}
				}
			};
			Message msg = lHandler.obtainMessage(0);
			msg.arg1 = 0;
			msg.sendToTarget();

			helpNum--;
			helpToolNumV.setText("X" + helpNum);
			// one help per question: loadQuestion enables it again while helpNum > 0
			setHelpToolState(false);
			sc.useHelp();
		}
	}

	@Override
	public void showToolTip(int toolId, String toolUserName) {
		String toolName = "";
		// Only the clock and mask tools have display names; any other id shows an empty name.
		if(toolId == INDEX_CLOCK) {
			toolName = "时光飞逝";
		} else if(toolId == INDEX_MASK) {
			toolName = "魔术戏法";
		}
		((TextView)toolWarningLy.findViewById(R.id.username)).setText(toolUserName);
		((TextView)toolWarningLy.findViewById(R.id.tool_name)).setText(toolName);
		AnimationHelper.inAndOutAnimation(toolWarningLy, this);
	}

	@Override
	public void onVolumeChange(int val) {
		// The amplitude change goes through mHandler, so the image is swapped on the main thread
		// whatever thread the recorder calls from.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_VOLUME);
		msg.arg1 = val;
		msg.sendToTarget();
	}
	
	/**
	 * Uploads the recording with the user id as a multipart post; if the file is missing the error
	 * is printed and the request is still sent. On success the stored file name returned by the
	 * server is sent to the room through sc.voiceSpeak.
	 */
	private void uploadFile() {
		File f = new File(voicePath);
		RequestParams rParam = new RequestParams();
		rParam.put("userId", ""+ GlobalVar.userId);
		try {
			rParam.put("mFile", f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		RequestFactory.post(RequestFactory.URL_UPLOAD_FILE,
				rParam, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject resp) {
						JSONObject obj = (JSONObject) getRespData(resp);
						if (obj != null) {
							try {
								String fileName = obj.getString("file");
								sc.voiceSpeak(fileName);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

}
