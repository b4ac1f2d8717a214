/*
 * Runs the single-player quiz screen. A batch of ten questions is loaded from the preference cache
 * or the server and shown one at a time. The player fills the answer slots by tapping keys, by
 * spending the help tool, or by speaking. A full answer is compared with the decoded answerVal.
 * Correct answers are marked with "isRight", saved and reported to the server, and gotoNext then
 * picks the next unmarked question. One main-thread Handler runs the timed effects, the server
 * pushes and the share results, while quesIndex and questionList hold the round's position.
 */
package com.dorriro.onlineanswer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.mina.ServerConn;
import com.dorriro.onlineanswer.ui.component.MembersPopUp;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.AnimationHelper;
import com.dorriro.onlineanswer.util.Constants;
import com.dorriro.onlineanswer.util.FlyJsonParser;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ScreenShot;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.util.WordMixer;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one player that also listens for lobby pushes through ProtocalManager, takes the
 * screen-sharing result callback (IWXAPIEventHandler) and watches ad clicks, which unlock the next
 * round.
 */
public class SingleStageActivity extends BaseActivity implements View.OnClickListener,IWXAPIEventHandler,AdViewListener{
	
	/**
	 * View id given to each key button in inputGrid. The answer slots are inflated from the same
	 * layout and keep R.id.answer_item.
	 */
	public static final int ANSWER_KEY_ID=1;
	
	/**
	 * Message codes handled by mHandler. Several of them reschedule themselves, so onDestroy
	 * clears them all.
	 */
	public static final int MSG_SERVER_PUSH=1;
	public static final int MSG_SHUTDOWN_CONN=2;
	public static final int MSG_UPDATE_TIMER=3;
	public static final int MSG_CONNECTION_FAIL=5;
	public static final int MSG_INCORRECT_BLINK=6;
	public static final int MSG_RESET_IMG=7;
	public static final int MSG_DISMISS_TOOL_TIP=9;
	public static final int MSG_ALL_CORRECT=18;
	public static final int MSG_LOAD_QUESTION=17;
	public static final int MSG_GAME_OVER=16;
	
	public static final int MSG_POSTING=19;
	public static final int MSG_POST_SUCCESS=20;
	public static final int MSG_POST_FAIL=21;
	public static final int MSG_DISMISS_TIP=22;
	public static final int MSG_BLINCK_ADVIEW=23;
	
	/**
	 * Request code used when the screenshot-sharing screen is started for help.
	 */
	public static final int REQUEST_SOS=0X111;
	
	
	public static int teamId;
	
	/**
	 * Server id of the question on screen, sent with the verify request when the answer is right.
	 */
	int questionId;
	/**
	 * Encoded answer of the current question. Code reads it only through WordMixer.decode, and the
	 * decoded length sets the number of answer slots.
	 */
	String answerVal;
	ImageButton helpV;
	
	AdView adView;
	
	/**
	 * Step counter for the wrong-answer blink. Even steps paint red and odd steps paint white.
	 */
	public int blink_count=0;
	LayoutInflater mInflater;
	LinearLayout myAnswerP,keywordQuesLy;
	GridView inputGrid;
	ImageView avatarV,imgV,rightTipV;
	ProgressBar scoreProgress,loadingV;
	TextView scoreV,levelV,titleV,singleQuestionV,imgTitleV;
			
	View focusV,tipLayout;
	TextView helpToolNumV,membsV;
	LinearLayout leftMembP,rightMembP;
	/**
	 * Up to three parts of a keyword question (type 2).
	 */
	TextView[] keywordQues=new TextView[3];
	RelativeLayout stageV,quesPanel;
	
	TextView mainTipV,challegeV,quesSeqV,speechTextV,voiceTipV;
	Animation jupmAnim;
	
	ServerConn sc;
	ProtocalManager protocalMang;
	/**
	 * The current batch. The code reads entries 0 to 9 and treats an entry with an "isRight" key
	 * as answered.
	 */
	private JSONArray questionList;
	/**
	 * Uptime in milliseconds of the last lobby tip shown. It starts at 0, so the first presence or
	 * enterhall push passes once the device has been up more than 45 s.
	 */
	private long lastNotifyTime=0;
	private long notifyMinTime=45*1000;
	/**
	 * Built-in avatar bitmaps, indexed by the profile's "icon" value.
	 */
	Bitmap[] bmps=ImgResManager.getAvatorList();
	/**
	 * Labels for the key grid, one per adapter cell. A null label makes that key do nothing in
	 * onAnswerKeyClick.
	 */
	String[] answerStrs=new String[Constants.ANSWER_KEY_COUNT];
	
	/**
	 * Set to true once a batch is in questionList. Until then the keys are disabled and
	 * loadQuestion builds no answer slots.
	 */
	public boolean isGameStarted=false;
	int adBlinckCnt=0;
	
	/**
	 * Index one past the question on screen once loadQuestion returns. showRightAnswer marks
	 * quesIndex-1 as answered.
	 */
	private int quesIndex=0;
	
	/**
	 * Set by onAdClick and cleared when a new batch arrives. The "next round" button needs it when
	 * three or more questions are left unanswered.
	 */
	boolean isAdClicked=false;
	
	/**
	 * Binds the views and sets up the speech recognizer and share client. It then starts the two
	 * async loads (questions and profile) and finally registers mHandler with ProtocalManager for
	 * server pushes.
	 */
	@Override
	public void initView() {
		setContentView(R.layout.activity_stage_single);
		
		stageV=(RelativeLayout) findViewById(R.id.layout_stage);
		
		leftMembP=(LinearLayout) findViewById(R.id.left_membs);
		rightMembP=(LinearLayout) findViewById(R.id.right_membs);
		myAnswerP=(LinearLayout) findViewById(R.id.my_answer);
		
		helpV = (ImageButton) findViewById(R.id.help_tool);
		rightTipV=(ImageView) findViewById(R.id.right_tip);
		rightTipV.setVisibility(View.GONE);	
		
		speechTextV=(TextView) findViewById(R.id.speech_text);
		setHelpToolState(false);
		
		
		// Logs in the speech service user. The listener's callbacks are empty, so a login result
		// is not acted on.
		SpeechUser.getUser().login(this, null, null, "appid=YOUR_IFLYTEK_APP_ID", listener);
		
		// Dictation recognizer. sample_rate comes from SAMPLE_RATE (16000), and speech_timeout is
		// given in milliseconds as a string.
		iatRecognizer= SpeechRecognizer.createRecognizer(this);
		iatRecognizer.setParameter("speech_timeout", "50000");
		iatRecognizer.setParameter("cloud_grammar", null);
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("sample_rate", SAMPLE_RATE+"");
		
		
		focusV=findViewById(R.id.focus);
		inputGrid=(GridView) findViewById(R.id.input_grid);
		// mAdapter is a field initializer, so it already exists here, before any question has
		// filled answerStrs.
		inputGrid.setAdapter(mAdapter);
		membsV=(TextView) findViewById(R.id.members);
		tipLayout = findViewById(R.id.info_layout);
		mainTipV=(TextView) findViewById(R.id.main_info);
		
		challegeV=(TextView) findViewById(R.id.challege);
		quesPanel=(RelativeLayout) findViewById(R.id.question_panel);
		singleQuestionV=(TextView) findViewById(R.id.single_question);
		keywordQuesLy=(LinearLayout) findViewById(R.id.keyword_question);
		keywordQues[0]=(TextView) findViewById(R.id.first_ques);
		keywordQues[1]=(TextView) findViewById(R.id.snd_ques);
		keywordQues[2]=(TextView) findViewById(R.id.third_ques);
		
		
		helpToolNumV=(TextView) findViewById(R.id.help_tool_num_tip);
		levelV=(TextView) findViewById(R.id.level);
		quesSeqV=(TextView) findViewById(R.id.question_seq);
		imgTitleV=(TextView) findViewById(R.id.img_title);
		imgV=(ImageView) findViewById(R.id.img);
		// keep the image square: width follows the laid-out height
		imgV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int height=imgV.getHeight();
				RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) imgV.getLayoutParams();
				// only a changed width is set, or every layout pass asks for another
				if (lp.width != height) {
				lp.width=height;
				imgV.setLayoutParams(lp);
				}
			}
		});
		loadingV=(ProgressBar) findViewById(R.id.loading);
		
		adView=(AdView) findViewById(R.id.adView);
		adView.setListener(this);
		
		// Each of these ids routes to onClick below. R.id.double_tool is not registered here.
		listenClickOnView(R.id.help_tool);
		listenClickOnView(R.id.top_close);
		listenClickOnView(R.id.skip);
		listenClickOnView(R.id.nextRound);
		listenClickOnView(R.id.sos);
		listenClickOnView(R.id.members);
		listenClickOnView(R.id.challege);
		
		// Push-to-talk. Pressing shows the overlay, clears voiceText and starts listening.
		// Releasing hides the overlay and stops listening, and the recognizer then delivers the
		// final result to recognizerListener.
		findViewById(R.id.voice).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					speechTextV.setVisibility(View.VISIBLE);
					Animation showAnim=AnimationUtils.makeInAnimation(SingleStageActivity.this, false);
					speechTextV.startAnimation(showAnim);
					voiceText="";
					// voiceText was just reset, so onResult appends only this session's text.
					iatRecognizer.startListening(recognizerListener);
					break;
				case MotionEvent.ACTION_UP:
					if(speechTextV.getVisibility()==View.VISIBLE){
						Animation hideAnim=AnimationUtils.makeOutAnimation(SingleStageActivity.this, true);
						hideAnim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								speechTextV.setVisibility(View.GONE);
							}
						});
						speechTextV.startAnimation(hideAnim);
						
						// stopListening ends capture but keeps the pending result, unlike cancel
						// in onStop.
						iatRecognizer.stopListening();
					}
					break;

				default:
					break;
				}
				// Returning false leaves the touch unconsumed, so the view's own handling still
				// runs.
				return false;
			}
		});
		
		avatarV=(ImageView) findViewById(R.id.avatar);
		titleV=(TextView) findViewById(R.id.title);
		scoreV=(TextView) findViewById(R.id.exp_val);
		scoreProgress=(ProgressBar) findViewById(R.id.exp_progress);
		mInflater=LayoutInflater.from(this);
		jupmAnim=AnimationUtils.loadAnimation(this, R.anim.jump_shake);
		
		// Questions and profile load in parallel. Their callbacks touch different views, so
		// arrival order does not matter.
		reqQuestions();
		reqData();
		
		sinaWeibo=Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.baidu.com");
		
		protocalMang = ProtocalManager.getInstance();
		protocalMang.setHandler(mHandler);
		// Connection used by the challenge button to challenge the player shown in a lobby tip.
		sc = protocalMang.sc;
	}
	
	/**
	 * Last profile "data" object. updateScore edits its score in place to avoid a refetch.
	 */
	JSONObject data;
	/**
	 * Fetches the player profile and fills the header and help-tool count through
	 * populateFromJson. Failures only show a retry toast.
	 */
	private void reqData(){
		RequestParams rParam = new RequestParams("userid",GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_PROFILE,  rParam,new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}


			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// A missing "data" key throws JSONException, which is printed, so the header
					// keeps its old values.
					data = response.getJSONObject("data");
					populateFromJson(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void handleFailureMessage(Throwable e, String responseBody) {
				super.handleFailureMessage(e, responseBody);
				ToastUtil.toast("数据请求失败，请重试");
			}
			
		});
	}
	
	/**
	 * Adds one point locally after a verified answer that did not level up. Example: score 7 of
	 * nextScore 10 becomes "8/10" with the progress bar at 8. It does nothing before reqData has
	 * succeeded.
	 */
	private void updateScore(){
		if(data==null){
			return;
		}
		try {
			data.put("score", data.getInt("score")+1);
			scoreV.setText(""+data.getInt("score"));
			scoreProgress.setProgress(data.getInt("score"));
			scoreV.setText(data.getInt("score")+"/"+data.getInt("nextScore"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the header from a profile object. The score bar's max is set to nextScore before the
	 * progress, so the progress is measured against the new range.
	 */
	private void populateFromJson(JSONObject json) throws JSONException{
		int score = json.getInt("score");
		int nextScore = json.getInt("nextScore");
		scoreV.setText(""+score);
		scoreProgress.setMax(nextScore);
		scoreProgress.setProgress(score);
		scoreV.setText(score+"/"+nextScore);
		titleV.setText(json.getString("title"));
		levelV.setText(""+json.getInt("level"));
		
		// An icon of -1 means a custom avatar loaded by URL from "cusIcon". Any other value
		// indexes bmps.
		int icon=json.getInt("icon");
		if(icon!=-1){
			avatarV.setImageBitmap(bmps[icon]);
		}else{
			ImageLoader.getInstance().displayImage(RequestFactory.URL_AVATAR_PATH+json.getString("cusIcon"), avatarV);
		}
		
		// Only tools with a positive count are looked at. A match on the first name sets helpNum
		// and enables the help button. The second name is matched but nothing is done with it.
		JSONArray toolArray=json.getJSONArray("tools");
		for (int i = 0; i < toolArray.length(); i++) {
			JSONObject tool=toolArray.getJSONObject(i);
			int num=tool.getInt("num");
			if(num>0){
				if("锦囊妙计".equals(tool.getString("pname"))){
					helpNum=num;
					helpToolNumV.setText("X"+helpNum);
					setHelpToolState(true);
				}else if("双倍护符".equals(tool.getString("pname"))){
					
				}
			}
		}
	}
	
	/**
	 * Resumes a saved batch at its first unanswered question, or fetches a new batch when nothing
	 * is cached or all ten are answered.
	 */
	private void reqQuestions(){
		String questions=PreferencesUtil.getSingleQuestions();
		if(questions==null){
			loadFromServer();
		}else{
			findViewById(R.id.waiting).setVisibility(View.GONE);
			try {
				questionList = new JSONArray(questions);
				isGameStarted=true;
				int index=-1;
				// Example: if entries 0–3 have "isRight", index is 4, question 4 loads and shows
				// as "第5题", and quesIndex ends at 5.
				for (int i = 0; i <10; i++) {
					if(!questionList.getJSONObject(i).has("isRight")){
						index=i;
						break;
					}
				}
				if(index>-1){
					quesIndex=index;
					loadQuestion(questionList.getJSONObject(quesIndex));
					quesIndex++;
				}else{
					loadFromServer();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches a new batch of questions. On success it caches the batch, resets the ad unlock and
	 * shows question 0, leaving quesIndex at 1. Any failure only hides the spinner and shows a
	 * toast.
	 */
	private void loadFromServer(){
		RequestParams rParam = new RequestParams("userid",GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_GET_SINGLE_QUESTIONS, rParam, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				hideLoading();
				try {
					isAdClicked=false;
					findViewById(R.id.waiting).setVisibility(View.GONE);
					JSONObject jobj = new JSONObject(content);
					questionList = jobj.getJSONArray("data");
					// Caching right away lets reqQuestions resume this batch on the next visit.
					PreferencesUtil.saveSingleQuestions(questionList);
					isGameStarted=true;
					quesIndex=0;
					loadQuestion(questionList.getJSONObject(quesIndex));
					quesIndex++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				hideLoading();
				ToastUtil.toast("数据请求失败，请重试");
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The greeting tip passes null data, so showTip hides the challenge button.
		showTip("亲爱的"+PreferencesUtil.getNickName()+"，加油！", null);
		// Set again on every resume as well as in initView, so pushes routed through
		// ProtocalManager reach this screen's handler.
		protocalMang.setHandler(mHandler);
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending blink, load and tip-dismiss messages so none of them runs against a
		// destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_close:
			onBackPressed();
			break;
		case R.id.members:
			MembersPopUp mPopUp= new MembersPopUp(this);
			mPopUp.showAtLocation(membsV, Gravity.LEFT, 0, 0);
			break;
		case R.id.help_tool:
			// A non-null tag on helpV marks the help tool as available, as set by
			// setHelpToolState.
			if(helpV.getTag()!=null){
				setRightAnswer();
			}else{
				new  CustomAlertDialog.Builder(this).setTitle("提示").setMessage("尚无该道具，您需要赚取金币后去商店购买。").setPositiveButton("获取金币",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(SingleStageActivity.this,WXEntryActivity.class));
					}
				}).setNeutralButton("去购买",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(SingleStageActivity.this,MarketActivity.class));
					}
				}).setNegativeButton("暂不",null).create().show();
			}
			break;
		case R.id.double_tool:
			ToastUtil.toast("单人模式下无法使用双倍护符");
			break;
		case R.id.skip:
			try {
				gotoNext(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.nextRound:
			// Counts questions in this batch with no "isRight" mark. A skipped question stays
			// unmarked and is counted.
			int count=0;
			for (int i = 0; i < 10; i++) {
				try {
					if(!questionList.getJSONObject(i).has("isRight")){
						count++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// skipping 3 or more questions requires an ad click first
			if(count>=3){
				if(!isAdClicked){
					ToastUtil.toast("超过3题未回答，请点击广告后再进入下一轮");
					if(!mHandler.hasMessages(MSG_BLINCK_ADVIEW)){
						mHandler.sendEmptyMessage(MSG_BLINCK_ADVIEW);
					}
					return;
				}
				// With the ad clicked, the next batch loads without the daily round check below.
				showLoading("正在加载下一批问题...");
				loadFromServer();
				PreferencesUtil.increaseDaySingleRndCnt();
			}else{
				// Limit of ten rounds a day, counted by increaseDaySingleRndCnt after each new
				// batch request.
				if(PreferencesUtil.getTodaySingleRndCnt()>=10){
					ToastUtil.toast("您太棒了，今天单人模式下已过10轮。去试试 在线对战吧。");
					return;
				}
				loadFromServer();
				PreferencesUtil.increaseDaySingleRndCnt();
			}
			break;
		case R.id.sos:
			// Two ways to ask for help: option 0 shares a screenshot through WXEntryActivity, and
			// option 1 posts the screenshot through the Weibo API, asking for authorization first
			// when no valid token is saved.
			new CustomAlertDialog.Builder(this).setTitle("选择求助方式").setItems(R.array.sos_options,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:{
						// ScreenShot.shoot returns the saved image file, and its path goes to the
						// sharing screen as the "filePath" extra.
						File sFile = ScreenShot.shoot(SingleStageActivity.this);
						Intent weixinIntent=new Intent(SingleStageActivity.this,WXEntryActivity.class);
						weixinIntent.putExtra("from", SingleStageActivity.class.getName());
						weixinIntent.putExtra("filePath", sFile.getAbsolutePath());
						startActivityForResult(weixinIntent, REQUEST_SOS);
						break;
					}
					case 1:{
	     				// The token and expiry saved by AuthDialogListener are reused while
	     				// isSessionValid holds. Otherwise authorization starts again.
	     				SharedPreferences preferences = getSharedPreferences("weibo_token",MODE_PRIVATE);
	     				String token = preferences.getString("token", null);
	     				String expire = preferences.getString("expire", null);
	     				
	     				if(token!=null){
	     					weiboToken = new Oauth2AccessToken(token,expire);
							if(weiboToken.isSessionValid()){
								sinaShareMsg();
							}else{
								sinaWeibo.authorize(SingleStageActivity.this,new AuthDialogListener());
							}
	     				}else{
	     					sinaWeibo.authorize(SingleStageActivity.this,new AuthDialogListener());
	     				}
						break;
					}
					default:
						break;
					}
				}
			}).create().show();
			break;
		case R.id.challege:
			// The tag is the push data that showTip attached, which carries nickname, userid and
			// username.
			JSONObject item = (JSONObject) v.getTag();
			try {
				ToastUtil.toast("已向"+item.getString("nickname")+"发出挑战");
				sc.challege(item.getInt("userid"), item.getString("username"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
    /**
     * Puts key pos into the leftmost empty answer slot. Once every slot is filled, it checks the
     * answer if a game is running. A slot counts as filled when its tag is non-null, so
     * removeAnswer reopens it.
     */
    public void onAnswerKeyClick(int pos) {
    	
    	if(answerStrs[pos]==null){
    		return;
    	}
    	
    	int answerIndex=-1;
    	Button btn=null;
    	// Stops at the first slot whose tag is null. If none is found, answerIndex stays -1 and
    	// nothing is written.
    	for (int i = 0; i <myAnswerP.getChildCount(); i++) {
    		btn=(Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item);
			if(btn.getTag()==null){
				answerIndex=i;
				break;
			}
		}
    	if(answerIndex!=-1){
    		btn.setText(answerStrs[pos]);
    		btn.setTag(answerStrs[pos]);
    	}
    	
    	// Checked after every tap, so the answer is judged on the tap that fills the last empty
    	// slot.
    	boolean isAllSet=true;
    	for (int i = 0; i <myAnswerP.getChildCount(); i++) {
    		Button btn1=(Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item);
			if(btn1.getTag()==null){
				isAllSet=false;
				break;
			}
		}
		
		if(isAllSet ){
			String answ=getCurrentAnswer();
			// Example: slots showing "A","B","C" give "ABC", which is compared with the decoded
			// answerVal. A match goes to showRightAnswer, and any other string goes to
			// hilightIncorrect.
			String correct=WordMixer.decode(answerVal);
			
			if(isGameStarted){
				if(answ.equals(correct)){
					showRightAnswer(correct);
				}else{
					hilightIncorrect(answ, correct);
				}
			}
		}
	}
    
    /**
     * Handles a right answer. It plays the tick animation, marks the shown question (quesIndex-1)
     * as right and saves the batch, schedules the next question after 2.5 s, then reports the
     * answer to the server.
     */
    private void showRightAnswer(String correct){
    	AnimationHelper.enlargeAndDismiss(rightTipV, SingleStageActivity.this);
		ToastUtil.toast("智力+1");
		try {
			// Marking and saving happen before gotoNext, which skips questions that carry
			// "isRight".
			questionList.getJSONObject(quesIndex-1).put("isRight", true);
			PreferencesUtil.saveSingleQuestions(questionList);
			gotoNext(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		RequestParams rParam = new RequestParams();
		rParam.put("userid", GlobalVar.userId+"");
		rParam.put("qid", questionId+"");
		rParam.put("answer", correct);
		LogX.print("发送=="+rParam.toString());
		// An "ok" reply with "data" means a level-up, so the whole profile is reloaded. An "ok"
		// reply without it only adds a point locally. Any other code shows the server's "msg".
		RequestFactory.post(RequestFactory.URL_VERIFY_ANSWER, rParam, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jobj = new JSONObject(content);
					if("ok".equals(jobj.getString("code"))){
						if(jobj.has("data")){
							JSONObject level = jobj.getJSONObject("data");
							ToastUtil.toast("恭喜您升级为"+level.getString("name"));
							reqData();
						}else{
							updateScore();
						}
					}else{
						ToastUtil.toast(jobj.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
    }
    
    /**
     * Collects the slot positions whose letter differs from the answer and starts the red/white
     * blink on them. Example: "ABD" against "ABC" gives positions [2].
     */
    private void hilightIncorrect(String userAnswer,String correct){
    	List<Integer> list=new ArrayList<Integer>();
    	for (int i = 0; i < userAnswer.length(); i++) {
			if(userAnswer.charAt(i)!=correct.charAt(i)){
				list.add(i);
			}
		}
    	int[] data=new int[list.size()];
    	for (int i = 0; i < list.size(); i++) {
			data[i]=list.get(i);
		}
    	// The positions travel in the message Bundle, because each blink step reschedules a copy
    	// of the same message.
    	Message msg=mHandler.obtainMessage(MSG_INCORRECT_BLINK);
    	Bundle bundle=new Bundle();
    	bundle.putIntArray("incorrectPos", data);
    	msg.setData(bundle);
    	blink_count=0;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Joins the slot texts left to right. An empty slot adds nothing, so the result can be shorter
     * than the slot count.
     */
    private String getCurrentAnswer() {
    	String str="";
    	for (int i = 0; i < myAnswerP.getChildCount(); i++) {
			str+=((Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item)).getText();
		}
    	return str;
    }
    
    /**
     * Click handler for an answer slot. It clears the text and the tag, so the next key tap fills
     * this slot again.
     */
    protected void removeAnswer(View view) {
    	Button btn=(Button) view;
    	btn.setText(null);
    	btn.setTag(null);
    }
    
    /**
     * Key grid over answerStrs. Each key is enabled only when isGameStarted was true at the time
     * its view was built.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return answerStrs.length;
        }

        @Override
        public Object getItem(int index) {
            return answerStrs[index];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup viewGroup) {
           	// A new key view is inflated on each call, and the id is changed to ANSWER_KEY_ID.
           	View view=mInflater.inflate(R.layout.answer_grid_item, null);
           	Button ansBtn = (Button) view.findViewById(R.id.answer_item);
           	ansBtn.setId(ANSWER_KEY_ID);
           	ansBtn.setText(answerStrs[index]);
           	
           	// The index is captured per view, so a tap passes that cell's position to
           	// onAnswerKeyClick.
           	if(isGameStarted){
               	ansBtn.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       onAnswerKeyClick(index);
                   }

               });
           	}else{
           		ansBtn.setEnabled(false);
           		ansBtn.setClickable(false);
           	}
            return view;
        }
    };

    /**
     * Main-thread handler. It takes server pushes from ProtocalManager, drives the
     * self-rescheduling blink effects, loads queued questions and shows the results of share
     * posts.
     */
    private Handler mHandler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_SERVER_PUSH:
    			processServerMsg(msg);
    			break;
    		case MSG_CONNECTION_FAIL:
    			new  CustomAlertDialog.Builder(SingleStageActivity.this)
    			.setTitle("提示").setMessage("无法开始游戏， 手机网络是不是没打开呀？")
    			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog,int which) {
    					finish();
    				}
    			}).create().show();
    			break;
    		case MSG_INCORRECT_BLINK:
    			int color;
    			// Steps 0–5 alternate red, white, red, white, red, white. Steps 0 to 4 each
    			// reschedule after 200 ms, and step 5 stops the chain, so the wrong letters end
    			// white.
    			if(blink_count%2==0){
    				color=Color.RED;
    			}else{
    				color=Color.WHITE;
    			}
    			int[] incorrect=msg.getData().getIntArray("incorrectPos");
    			for (int i = 0; i < incorrect.length; i++) {
    				Button btn=(Button) myAnswerP.getChildAt(incorrect[i]).findViewById(R.id.answer_item);
    				btn.setTextColor(color);
    			}

    			if(blink_count<=4){
    				Message newMsg=mHandler.obtainMessage(MSG_INCORRECT_BLINK);
    				// copyFrom carries over the Bundle of wrong positions to the next step.
    				newMsg.copyFrom(msg);
        			mHandler.sendMessageDelayed(newMsg,200);
    			}else{
    				blink_count=0;
    			}
    			blink_count++;
    			
    			break;
    		case MSG_RESET_IMG:
    			// Sent by loadQuestion for text and keyword questions to hide the image from an
    			// earlier picture question.
    			if(imgV.getVisibility()==View.VISIBLE){
    				imgV.setVisibility(View.GONE);
    			}
    			break;
    		case MSG_DISMISS_TOOL_TIP:
    			helpToolNumV.setVisibility(View.GONE);
    			break;
    		case MSG_LOAD_QUESTION:
    			try {
					loadQuestion(questionList.getJSONObject(quesIndex));
					quesIndex++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			break;
    		case MSG_ALL_CORRECT:
    			showLoading("正在加载下一批问题...");
    			loadFromServer();
    			break;
    		case MSG_POSTING:
    			showLoading("正在发送求助到新浪微博...");
    			break;
    		case MSG_POST_SUCCESS:
    			hideLoading();
    			ToastUtil.toast(R.string.sos_success);
    			break;
    		case MSG_POST_FAIL:
    			hideLoading();
    			ToastUtil.toast("发送失败，请稍后重试！");
    			break;
    		case MSG_DISMISS_TIP:
    			// Slides the tip away. Its dismiss callback shows the ad again, which showTip had
    			// hidden.
    			AnimationHelper.toggleDismiss(tipLayout, SingleStageActivity.this, new onDismissCallback() {
					@Override
					public void onDismiss() {
						adView.setVisibility(View.VISIBLE);
					}
				});
    			break;
    		case MSG_BLINCK_ADVIEW:
    			// Shows the focus marker for 200 ms, then hides it for 100 ms. adBlinckCnt counts
    			// the shows, and after 10 the marker is hidden and the count reset. onAdClick ends
    			// the chain early.
    			if(adBlinckCnt==10){
    				focusV.setVisibility(View.GONE);
    				adBlinckCnt=0;
    				return;
    			}
    			if(focusV.getVisibility()==View.GONE){
    				focusV.setVisibility(View.VISIBLE);
        			mHandler.sendEmptyMessageDelayed(MSG_BLINCK_ADVIEW, 200);
        			adBlinckCnt++;
    			}else{
    				focusV.setVisibility(View.GONE);
        			mHandler.sendEmptyMessageDelayed(MSG_BLINCK_ADVIEW, 100);
    			}
    			break;
    		}
    	};
    };

    @Override
    public void onBackPressed() {
    	finish();
    }

    /**
     * Shows one question and rebuilds the answer slots. Type 1 is a text question, type 2 has up
     * to three keywords split on an ASCII or full-width comma, and type 3 is an image URL with a
     * caption. The answer slots number the decoded answer's length.
     */
    private void loadQuestion(JSONObject quesObj) throws JSONException{
    	questionId = quesObj.getInt("id");
    	String content=quesObj.getString("content");
    	// quesIndex still points at this question here, so the label is 1-based. The callers
    	// increment it after this returns.
    	quesSeqV.setText("第"+(quesIndex+1)+"题");
    	int type=quesObj.getInt("type");
    	if(type==1){
    		singleQuestionV.setVisibility(View.VISIBLE);
			keywordQuesLy.setVisibility(View.GONE);
			imgTitleV.setVisibility(View.GONE);
			singleQuestionV.setText(content);
    		mHandler.sendEmptyMessage(MSG_RESET_IMG);
    	}else if(type==2){
    		singleQuestionV.setVisibility(View.GONE);
			keywordQuesLy.setVisibility(View.VISIBLE);
			imgTitleV.setVisibility(View.GONE);
    		String[] str=content.split(",|，");
    		if(str!=null){
    			for (int i = 0; i < str.length && i < 3; i++) {
    				keywordQues[i].setText(str[i].trim());
				}
    		}
    		mHandler.sendEmptyMessage(MSG_RESET_IMG);
    	}else if(type==3){
    		keywordQuesLy.setVisibility(View.GONE);
    		singleQuestionV.setVisibility(View.GONE);
			imgTitleV.setVisibility(View.VISIBLE);
    		imgTitleV.setText(content);
    		imgV.setVisibility(View.VISIBLE);
    		String url=quesObj.getString("url");
    		DisplayImageOptions options = new DisplayImageOptions.Builder()
    		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    	.showImageOnLoading(R.drawable.img_default)
        	.cacheOnDisc(true)
        	.cacheInMemory(true)
        	.build();
    		ImageLoader.getInstance().displayImage(RequestFactory.URL_FILE_PATH+url, imgV,options);
    	}
		
		// helpNum carries across questions, so the help button is re-enabled while any uses
		// remain.
		if(helpNum>0){
			setHelpToolState(true);
		}
		
		// Only the first Constants.ANSWER_KEY_COUNT keys are used, and then the grid is redrawn.
		JSONArray answerKeys = quesObj.getJSONArray("answerKeys");
		for (int i = 0; i < Constants.ANSWER_KEY_COUNT && i<answerKeys.length(); i++) {
			answerStrs[i]=answerKeys.getString(i);
		}
		mAdapter.notifyDataSetChanged();
			
		myAnswerP.removeAllViews();
		answerVal=quesObj.getString("answerVal");
		View.OnClickListener ansOnClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				removeAnswer(v);
			}
			
		};
		// Slots are built only when a game is running. With no slots, onAnswerKeyClick finds no
		// empty slot and nothing is checked.
		if(isGameStarted){
			String decodedStr = WordMixer.decode(answerVal);
			int rightAnswerNum=decodedStr.length();
			for (int i = 0; i < rightAnswerNum; i++) {
				View answerV = mInflater.inflate(R.layout.answer_grid_item, null);
				Button ans=(Button) answerV.findViewById(R.id.answer_item);
				ans.setOnClickListener(ansOnClick);
				myAnswerP.addView(answerV);
			}
		}
    }	
    
 
    
    int helpNum;
    /**
     * Grays out the help button and clears its tag, or clears the filter and sets a tag. The tag
     * is the flag onClick reads.
     */
    private void setHelpToolState(boolean isEnabled) {
		if(!isEnabled){
			helpV.setTag(null);
			helpV.setColorFilter(getResources().getColor(R.color.dead_color));
		}else{
			helpV.setColorFilter(null);
			helpV.setTag(1);
		}
	}

    /**
     * Spends one help tool. It types the decoded answer into the slots one letter every 100 ms,
     * lowers the count, disables the button at zero and tells the server. Nothing happens while
     * answerVal is null.
     */
    private void setRightAnswer() {
		if(answerVal!=null){
			final String answ = WordMixer.decode(answerVal);
			// fills in the answer one character every 100 ms
			Handler lHandler=new Handler(){
				public void handleMessage(android.os.Message msg) {
					// arg1 is the next slot to fill. Example: answer "ABC" fills slots 0, 1 and 2
					// at 0, 100 and 200 ms, then arg1 3 leads to showRightAnswer.
					if(msg.arg1<answ.length()){
						Button btn=(Button) myAnswerP.getChildAt(msg.arg1).findViewById(R.id.answer_item);
						String txt=answ.substring(msg.arg1, msg.arg1+1);
						btn.setText(txt);
						
						Message newMsg=obtainMessage(0);
						newMsg.arg1=msg.arg1+1;
						sendMessageDelayed(newMsg, 100);
					}else{
						showRightAnswer(answ);
					}
				}
			};
			Message msg=lHandler.obtainMessage(0);
			msg.arg1=0;
			msg.sendToTarget();
			
			// The count drops as soon as the fill starts, not when the server replies.
			helpNum--;
			helpToolNumV.setText("X"+helpNum);
			if(helpNum<=0){
				setHelpToolState(false);
			}
			
			RequestParams rParam = new RequestParams();
			rParam.put("userid", GlobalVar.userId+"");
			rParam.put("username", GlobalVar.getDevUserName(this));
			// Only a non-"ok" reply is shown to the player. A network failure passes silently.
			RequestFactory.post(RequestFactory.URL_USE_HELP, rParam, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					try {
						JSONObject jobj = new JSONObject(content);
						if(!"ok".equals(jobj.getString("code"))){
							ToastUtil.toast(jobj.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	}
    
    /**
     * Finds the next question without "isRight", starting at quesIndex and wrapping around the
     * batch of ten. It loads that question, or fetches a new batch when all ten are answered. When
     * immediately is false both actions wait 2.5 s.
     */
    private void gotoNext(boolean immediately) throws JSONException{
		// next unanswered question, wrapping around the batch of 10
		int nextQid=-1;
		for (int i = 0; i < 10; i++) {
			int index=(quesIndex+i)%10;
			if(!questionList.getJSONObject(index).has("isRight")){
				nextQid=index;
				break;
			}
		}
		// Example: quesIndex 10 after the last question starts the search at (10+0)%10 = 0. A
		// skipped question stays unmarked, so the search reaches it again later.
		long delay=0;
		if(!immediately){
			delay=2500;
		}
		
		// quesIndex is set to the found index. MSG_LOAD_QUESTION then loads
		// questionList[quesIndex] and increments it.
		if(nextQid!=-1){
			quesIndex=nextQid;
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_QUESTION,delay);
		}else{
			mHandler.sendEmptyMessageDelayed(MSG_ALL_CORRECT, delay);
		}
	}

    /**
     * Handles a push whose obj is a JSON string with "cmd" and "data". Lobby arrivals show a tip,
     * and challenge requests and replies go to dealWithChallege and dealWithChaFeedback. Unknown
     * commands are ignored.
     */
    private void processServerMsg(Message msg) {
    	try {
			JSONObject json;
			json = new JSONObject((String)msg.obj);
			String cmd = json.getString("cmd");
			json = json.getJSONObject("data");
			if("presence".equals(cmd)){
				// At most one lobby tip per notifyMinTime. Example: a tip at uptime 10,000 ms
				// blocks pushes until uptime passes 55,000 ms.
				long curTime=SystemClock.uptimeMillis();
				if(curTime-lastNotifyTime>notifyMinTime){
					showTip(json.getString("nickname")+"进入了游戏大厅", json);
					lastNotifyTime=curTime;
				}
				
			}else if("enterhall".equals(cmd)){
				long curTime=SystemClock.uptimeMillis();
				if(curTime-lastNotifyTime>notifyMinTime){
					showTip(json.getString("msg"), json);
					lastNotifyTime=curTime;
				}
				
			}else if("challenge".equals(cmd)){
				dealWithChallege(json);
				
			}else if("chafeedback".equals(cmd)){
				dealWithChaFeedback(json);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Slides in the tip bar and hides the ad meanwhile. INVISIBLE keeps the ad's layout space. A
     * non-null data shows the challenge button with data as its tag. The tip is dismissed 2 s
     * later through MSG_DISMISS_TIP.
     */
    private void showTip(String text,JSONObject data){
    	mainTipV.setText(text);
		Animation anim = AnimationUtils.makeInAnimation(this, true);
		tipLayout.startAnimation(anim);
		tipLayout.setVisibility(View.VISIBLE);
		adView.setVisibility(View.INVISIBLE);
		if(data!=null){
			challegeV.setVisibility(View.VISIBLE);
			challegeV.setTag(data);
		}else{
			challegeV.setVisibility(View.GONE);
		}
		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_TIP, 2000);
    }
    
    
	private IWXAPI api;
	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * Maps the share result to a toast. A user cancel shows nothing.
	 */
	@Override
	public void onResp(BaseResp resp) {
		int result=0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result=(R.string.errcode_success);
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result=(R.string.errcode_deny);
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		default:
			result=(R.string.errcode_unknown);
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Shares a text message to the timeline after checking that the app is installed and new
	 * enough. Otherwise it only shows a toast.
	 */
	private void sendWeiXinMsg(){
		api=WXAPIFactory.createWXAPI(this, null);
		if(!api.isWXAppInstalled()){
			ToastUtil.toast("微信未安装，无法分享");
		}else if(!api.isWXAppSupportAPI()){
			ToastUtil.toast("微信版本过低，无法分享");
		}else{
			api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WEIXIN_APP_ID");
			SendMessageToWX.Req msgReq=buildWeiXinTextMsg();
			api.sendReq(msgReq);
		}
	}
	
	private SendMessageToWX.Req buildWeiXinTextMsg(){
		WXTextObject textObj = new WXTextObject();
		textObj.text = getString(R.string.share_msg);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = getString(R.string.share_msg);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		// The timeline scene posts publicly rather than to a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}
	
	/**
	 * Transaction id made of the type prefix and the current millis, for example "text" followed
	 * by the timestamp.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis(); 
	}
	
	
	private Weibo sinaWeibo;
	
	private Oauth2AccessToken weiboToken;
	 
	/**
	 * Posts the help text with a fresh screenshot using weiboToken. The result is routed through
	 * mHandler so the spinner and toasts update on its thread.
	 */
	private void sinaShareMsg() {
		StatusesAPI sApi = new StatusesAPI(weiboToken);
		// The loading spinner is shown before the upload starts, and MSG_POST_SUCCESS or
		// MSG_POST_FAIL hides it.
		mHandler.sendEmptyMessage(MSG_POSTING);
		sApi.upload("我正在玩全民答题" + RequestFactory.URL_SERVER + "/download.html，遇到难题啦，求助达人指点？",ScreenShot.shoot(this).getAbsolutePath(), null, null, new RequestListener(){

			@Override
			public void onComplete(String resp) {
				Message msg=mHandler.obtainMessage(MSG_POST_SUCCESS);
				msg.obj="新浪微博";
				msg.sendToTarget();
			}


			@Override
			public void onError(WeiboException e) {
				mHandler.sendEmptyMessage(MSG_POST_FAIL);
			}


			@Override
			public void onIOException(IOException e) {
				mHandler.sendEmptyMessage(MSG_POST_FAIL);
			}
			
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Authorization callback. A valid new token is saved under "weibo_token" for the help option
	 * to reuse, and then the post is sent.
	 */
	private class AuthDialogListener implements WeiboAuthListener{

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Bundle values) {
			 String token = values.getString("access_token");  
             String expire = values.getString("expires_in");  
             weiboToken = new Oauth2AccessToken(token, expire);
             if (weiboToken.isSessionValid()) {
            	 SharedPreferences preferences = getSharedPreferences("weibo_token", MODE_PRIVATE);
		 		 SharedPreferences.Editor edit = preferences.edit();
		 		 edit.putString("token", token);
		 		 edit.putString("expire", expire);
		 		 edit.commit();
            	 sinaShareMsg();
             }
		}

		@Override
		public void onError(WeiboDialogError e) {
			ToastUtil.toast(e.getMessage());
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastUtil.toast(e.getMessage());
		}
		
	}

	/**
	 * An ad click unlocks the next round and stops the ad blink chain at once.
	 */
	@Override
	public void onAdClick(JSONObject info) {		
		isAdClicked=true;
		focusV.setVisibility(View.GONE);
		mHandler.removeMessages(MSG_BLINCK_ADVIEW);
		adBlinckCnt=0;
	}

	@Override
	public void onAdFailed(String reason) {
		
	}

	@Override
	public void onAdReady(AdView ad) {

	}

	@Override
	public void onAdShow(JSONObject info) {

	}

	@Override
	public void onAdSwitch() {

	}

	@Override
	public void onVideoClickAd() {

	}

	@Override
	public void onVideoClickClose() {

	}

	@Override
	public void onVideoClickReplay() {

	}

	@Override
	public void onVideoError() {

	}

	@Override
	public void onVideoFinish() {

	}

	@Override
	public void onVideoStart() {

	}
	

	private SpeechRecognizer iatRecognizer;
    private String voiceText;
   
	int SAMPLE_RATE=16000;
	
	/**
	 * Collects recognition text in voiceText across partial results and hands the whole text to
	 * onVoiceTextResult on the last one.
	 */
	RecognizerListener recognizerListener=new RecognizerListener() {
		
		@Override
		public void onVolumeChanged(int volume) {
			
			if (volume > 0) {
				speechTextV.setText("说话中:"+volume);  
			}
		}
		
		@Override
		public void onResult(RecognizerResult result, boolean isLast) {
			// Each result is parsed from its JSON and appended, so the partial results join in
			// order.
			voiceText += FlyJsonParser.parseIatResult(result.getResultString());  
			if(isLast){
				speechTextV.setVisibility(View.GONE);
				onVoiceTextResult(voiceText);
			}
		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, String msg) {
			
		}
		
		@Override
		public void onError(SpeechError err) {
			ToastUtil.toast(err.getPlainDescription(true));
		}
		
		@Override
		public void onEndOfSpeech() {
			speechTextV.setText("完成");  
		}
		
		@Override
		public void onBeginOfSpeech() {
			speechTextV.setText("请说话");  
		}
	};

	/**
	 * Cancels any session still running, so the recognizer does not keep listening while the
	 * screen is hidden.
	 */
	@Override
	public void onStop(){
		if(iatRecognizer!=null){
			iatRecognizer.cancel();
		}
		super.onStop();
	}

	/**
	 * Writes spoken text into the slots from the left, overwriting any slot. The answer is judged
	 * only when the text fills every slot. Example: four slots and "abcde" give "abcd", which is
	 * checked. "ab" fills two slots and is not checked.
	 */
	private void onVoiceTextResult(String text) {
		if(text!=null && text.length()!=0){
			// Extra letters are cut so the loop and the comparison see at most the slot count.
			if(text.length()>myAnswerP.getChildCount()){
				text=text.substring(0, myAnswerP.getChildCount());
			}
			boolean isAllSet=false;
			if(text.length()==myAnswerP.getChildCount()){
				isAllSet=true;
			}
			
	    	for (int i = 0; i < myAnswerP.getChildCount() && i<text.length(); i++) {
	    		Button btn=(Button) myAnswerP.getChildAt(i).findViewById(R.id.answer_item);
	    		btn.setText(text.charAt(i)+"");
	    		btn.setTag(text.charAt(i)+"");
			}
			
			if(isAllSet){
				String answ=text;
				String correct=WordMixer.decode(answerVal);
				
				if(isGameStarted){
					if(answ.equals(correct)){
						showRightAnswer(correct);
					}else{
						hilightIncorrect(answ, correct);
					}
				}
			}
			// Cleared so the next session starts from empty even if ACTION_DOWN did not reset it.
			voiceText="";

		}
	}

	/**
	 * Listener for the login call in initView. None of its callbacks act on the result.
	 */
	private SpeechListener listener=new SpeechListener() {
		
		@Override
		public void onEvent(int eventType, Bundle params) {
			
		}
		
		@Override
		public void onData(byte[] buffer) {
			
		}
		
		@Override
		public void onCompleted(SpeechError error) {
			
		}
	};


}
