/*
 * Runs one timed, single-player prize quiz round, from the entry check to the result upload.
 * initView starts a profile request and an eligibility check at the same time. An "ok" reply, or a
 * paid ticket, leads to reqQuestions, which stores the question array and shows the Go button;
 * start() then confirms the round with the server, loads the first question and starts a 100 ms
 * Timer task that counts leftTime down. The Timer task, the delayed help animation and answer
 * checks reach the UI through mHandler on the main thread. Solved questions are flagged with an
 * "isRight" key inside questionList, and gotoNext picks the next unflagged one. The round ends
 * when every question is flagged or leftTime reaches zero; a summary dialog is then shown and the
 * time cost and right count are posted.
 */
package com.dorriro.onlineanswer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.AnimationHelper;
import com.dorriro.onlineanswer.util.Constants;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.util.WordMixer;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardsStageActivity extends BaseActivity implements View.OnClickListener {
    public static final int MSG_SERVER_PUSH = 1;
    public static final int MSG_SHUTDOWN_CONN = 2;
    public static final int MSG_CONNECTION_FAIL = 5;
    public static final int MSG_GAME_OVER = 16;
    public static int teamId;

    /**
     * Message codes for mHandler's switch; they share one handler with MSG_LOAD_QUESTION and
     * MSG_SUBMIT_RESULT, so every value must stay distinct.
     */
    public static final int MSG_UPDATE_TIMER = 3;
    public static final int MSG_RESET_IMG = 7;
    public static final int MSG_UPDATE_TOTAL_TIME = 8;
    public static final int MSG_DISMISS_TOOL_TIP = 9;
    public static final int MSG_INCORRECT_BLINK = 6;

    /**
     * Counts handled MSG_INCORRECT_BLINK messages; its parity picks red (even) or white (odd), and
     * hilightIncorrect resets it to 0 before each new sequence.
     */
    public int blink_count = 0;


    public static final int MSG_LOAD_QUESTION = 17;
    public static final int MSG_SUBMIT_RESULT = 18;

    /**
     * Round length in seconds; the countdown starts from it, and MSG_SUBMIT_RESULT caps the
     * reported cost at TOTAL_TIME*1000 ms.
     */
    public static final int TOTAL_TIME = 600;

    /**
     * Seconds remaining, lowered by 0.1 on the Timer thread and read on the main thread for
     * display and for the time cost.
     */
    float leftTime = TOTAL_TIME;

    // 头像资源列表
    Bitmap[] bmps = ImgResManager.getAvatorList();

    /**
     * Three text views for keyword questions (type 2); loadQuestion fills at most these three.
     */
    TextView[] keywordQues = new TextView[3];
    /**
     * Answer value as received with the question; each comparison and the slot count use
     * WordMixer.decode of it, and it stays null until the first question loads.
     */
    String answerVal;

    /**
     * Set only after the server accepts start(); until then grid keys are disabled, no answer
     * slots are built, and skip and answer checks do nothing.
     */
    public boolean isGameStarted = false;
    /**
     * Counts automatic re-requests in reqQuestions; this class never resets it, so the five
     * retries are shared across all calls.
     */
    private int retryCnt = 0;
    /**
     * After a question loads this is one past that question's index; showRightAnswer relies on
     * quesIndex-1 being the current question, and gotoNext starts its search here.
     */
    private int quesIndex = 0;
    /**
     * Solved count used only for the "remaining" label; the final score comes from getRightNum
     * instead.
     */
    int rightCnt = 0;
    /**
     * Help uses in this round; setRightAnswer refuses a fourth use.
     */
    int useHelpNum = 0;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * every case runs on the UI thread, including messages posted by the Timer task.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Each Timer tick posts this; the text is refreshed every 0.1 s, and submission is
            // left to the Timer task and gotoNext.
            case MSG_UPDATE_TIMER:
                updateTimerTxt(leftTime);
                if (leftTime <= 0) {
                    ToastUtil.toast("时间到，比赛结束");
                }
                break;
            case MSG_RESET_IMG:
                // Hides the picture that image questions show; loadQuestion posts this for text
                // and keyword questions.
                if (imgV.getVisibility() == View.VISIBLE)
                    imgV.setVisibility(View.GONE);
                break;
            case MSG_LOAD_QUESTION:
                // gotoNext has already set quesIndex to the chosen index; loading it and then
                // incrementing keeps the one-past-current rule. A JSONException skips the
                // increment.
                try {
                    loadQuestion(questionList.getJSONObject(quesIndex));
                    quesIndex++;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case MSG_INCORRECT_BLINK:
                // Trace from hilightIncorrect's reset to 0: the counts seen are 0..5, giving red,
                // white, red, white, red, white at 200 ms steps. At count 5 no repost is made and
                // the counter ends at 1.
                int color = blink_count % 2 == 0 ? Color.RED : Color.WHITE;
                // Positions come from hilightIncorrect and are used as child indexes into the
                // answer row.
                int[] incorrect = msg.getData().getIntArray("incorrectPos");
                for (int i = 0; i < incorrect.length; i++) {
                    Button btn = (Button) myAnswerP.getChildAt(incorrect[i])
                            .findViewById(R.id.answer_item);
                    btn.setTextColor(color);
                }
                // The next message copies this one's data, so the same positions keep blinking.
                if (blink_count <= 4) {
                    Message newMsg = mHandler.obtainMessage(MSG_INCORRECT_BLINK);
                    newMsg.copyFrom(msg);
                    mHandler.sendMessageDelayed(newMsg, 200);
                } else {
                    blink_count = 0;
                }
                blink_count++;
                break;
            case MSG_DISMISS_TOOL_TIP:
                // Hides both tool count tips; the class uses this code only in this switch.
                helpToolNumV.setVisibility(View.GONE);
                doubleToolTipV.setVisibility(View.GONE);
                break;
            case MSG_SUBMIT_RESULT:
                // Elapsed milliseconds: with leftTime at 487.3 this is about 600000 - 487300 =
                // 112700, shown as "112.7". The Timer can take leftTime just below zero, and the
                // cap then keeps the cost at 600000.
                int timecost = (int) (TOTAL_TIME*1000 - leftTime*1000);
                if(timecost > TOTAL_TIME*1000){
                    timecost = TOTAL_TIME*1000;
                }
                // Counts the questions flagged "isRight" in questionList, not rightCnt.
                final int rightNum = getRightNum();
                DecimalFormat df = new DecimalFormat("#.0");
                String formatTime = df.format(timecost/1000.0f);
                // The dialog and the upload below start together; pressing the button only closes
                // the activity and does not wait for submitResult.
                new CustomAlertDialog.Builder(AwardsStageActivity.this)
                .setTitle("答题结束")
                .setMessage("您本次回答正确"+rightNum+"道题，耗时"+formatTime+"秒")
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
               .show();
               submitResult(timecost, rightNum);
               break;
            }
        }

    };

    // 回答问题区和题号等信息
    ImageView avatarV;
    TextView nameV;
    TextView leftCntV; // 剩余多少道题
    LinearLayout leftMembP;
    LinearLayout rightMembP;
    GridView inputGrid; // 输入区域的
    LinearLayout myAnswerP;
    TextView goV;
    Timer mTimer;
    LayoutInflater mInflater;
    ImageButton helpV;
    ImageButton doubleV;
    // 关键字显示区域
    RelativeLayout quesPanel;
    TextView singleQuestionV;
    LinearLayout keywordQuesLy;

    TextView helpToolNumV;
    TextView doubleToolTipV;

    TextView quesSeqV;
    TextView imgTitleV;
    ImageView imgV;
    ProgressBar loadingV;
    private RelativeLayout clockLy;
    TextView timerV;
    TextView totalCntV;

    /**
     * Server question objects; showRightAnswer writes "isRight" into them, and gotoNext and
     * getRightNum read that flag.
     */
    private JSONArray questionList;
    /**
     * Id assigned to each grid key button by the adapter.
     */
    public static final int ANSWER_KEY_ID = 1;
    ImageView rightTipV;

    /**
     * Help tools owned, from the profile; decremented locally on each use.
     */
    int helpNum;
    int doubleNum;

    /**
     * Backing array for the key grid, one entry per key; before the first question every entry is
     * null, so the keys are blank.
     */
    String[] answerStrs = new String[Constants.ANSWER_KEY_COUNT];
    /**
     * Profile "data" object from reqData; PayAndEnter reads "coins" from it, and it is null until
     * that request succeeds.
     */
    JSONObject data;

    RelativeLayout stageV;

    @Override
    public void initView() {
        setContentView(R.layout.activity_stage_awards);
        stageV = (RelativeLayout) findViewById(R.id.layout_stage);

        leftMembP = (LinearLayout) findViewById(R.id.left_membs);
        rightMembP = (LinearLayout) findViewById(R.id.right_membs);
        myAnswerP = (LinearLayout) findViewById(R.id.my_answer);
        helpV = (ImageButton) findViewById(R.id.help_tool);
        rightTipV = (ImageView) findViewById(R.id.right_tip);
        rightTipV.setVisibility(View.GONE);
        nameV = (TextView) findViewById(R.id.nickname);
        goV = (TextView) findViewById(R.id.go);
        leftCntV = (TextView) findViewById(R.id.leftCount);
        totalCntV = (TextView) findViewById(R.id.totalCount);
        // The help button stays greyed until populateFromJson finds a stock greater than zero.
        setHelpToolState(false);

        doubleV = (ImageButton) findViewById(R.id.double_tool);

        inputGrid = (GridView) findViewById(R.id.input_grid);
        // The adapter is attached with all keys null and isGameStarted false, so the grid shows
        // disabled blank keys until a question loads.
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
        imgV.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Keeps the picture square: if the view is laid out 300 px tall, its width
                        // becomes 300 px. The listener stays registered and rechecks on every
                        // layout pass.
                        int height = imgV.getHeight();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgV.getLayoutParams();
                        // only a changed width is set, or every layout pass asks for another
                        if (lp.width != height) {
                        lp.width = height;
                        imgV.setLayoutParams(lp);
                        }
                    }
                });
        loadingV = (ProgressBar) findViewById(R.id.loading);
        clockLy = (RelativeLayout) findViewById(R.id.clock_ly);
        timerV = (TextView) findViewById(R.id.timer);

        // Only the help, close and skip clicks are wired here; the Go and double-tool listeners
        // are added once their server replies arrive.
        listenClickOnView(R.id.help_tool);
        listenClickOnView(R.id.top_close);
        listenClickOnView(R.id.skip);
        avatarV = (ImageView) findViewById(R.id.avatar);
        mInflater = LayoutInflater.from(this);
        

        // The profile and eligibility requests run in parallel; the loading view stays up until
        // reqQuestions or a failure path hides it.
        showLoading("正在初始化答题环境...");
        reqData();
        checkState();
        mTimer = new Timer();
    }

    /**
     * Asks the server whether this user may enter. "ok" fetches questions, "pay" offers a paid
     * ticket, and any other code shows the server message and then closes.
     */
    private void checkState() {
        RequestParams rParam = new RequestParams();
        rParam.put("userid", GlobalVar.userId + "");
        RequestFactory.post(RequestFactory.URL_CHECK_STATE, rParam,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.getString("code").equals("ok")) {
                                reqQuestions();
                            } else if(json.getString("code").equals("pay")){
                               // Ticket price from the reply's data object; it is shown in the
                               // dialog and passed to PayAndEnter if the user accepts.
                               final int cost = json.getJSONObject("data").getInt("ticket");
                               new CustomAlertDialog.Builder(AwardsStageActivity.this)
                               .setTitle("提醒")
                               .setMessage("您尚未进入前100名，需要花费"+cost+"金币才可参与。")
                               .setPositiveButton("参与试试", new DialogInterface.OnClickListener() {
                                   
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       PayAndEnter(cost);
                                   }
                               })
                               .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                                  
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      finish();
                                  }
                              })
                              .create()
                              .show();
                            } else {
                                hideLoading();
                                new CustomAlertDialog.Builder(AwardsStageActivity.this)
                                .setTitle("提醒")
                                .setMessage(json.getString("msg"))
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                   
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       finish();
                                   }
                               })
                               .create()
                               .show();
                            }
                        } catch (JSONException e) {
                            // A reply without the expected fields lands here: loading is hidden
                            // and the user is told to leave and retry.
                            e.printStackTrace();
                            hideLoading();
                            ToastUtil.toast("数据请求失败，请退出重试");
                        }
                    }
                    
                    // On a network failure the dialog lets the user rerun the whole check or close
                    // the activity.
                    @Override
                    protected void handleFailureMessage(Throwable error, String message) {
                        super.handleFailureMessage(error, message);
                        hideLoading();
                        new CustomAlertDialog.Builder(AwardsStageActivity.this)
                        .setTitle("提醒")
                        .setMessage("连接失败，是否重试?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkState();
                            }
                        }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
                    }
                });
    }

    /**
     * Formats seconds with one decimal; below 60 seconds the text turns red through an HTML font
     * tag.
     */
    private void updateTimerTxt(float secondsLeft) {
        DecimalFormat df = new DecimalFormat("#.0");
        if (secondsLeft < 60) {

            timerV.setText(Html.fromHtml("<font color='#ee0000'>"
                    + df.format(secondsLeft) + "</font>"));
            // Rounding to tenths absorbs float drift from the repeated 0.1 steps: 59.000004 * 10
            // rounds to 590. The sound plays at 59.0 and 29.0 seconds left.
            if (Math.round(secondsLeft * 10) == 590 || Math.round(secondsLeft * 10) == 290) {
                SoundManager.playDudu();
            }
        } else {
            timerV.setText(df.format(secondsLeft) + "");
        }
    }

    /**
     * Loads the nickname, avatar, tools and coins. A failure only shows a toast, so data stays
     * null and tools stay disabled.
     */
    private void reqData() {
        final RequestParams rParam = new RequestParams("userid",
                GlobalVar.userId);
        // 获取用户资料和道具信息
        RequestFactory.post(RequestFactory.URL_PROFILE,
                rParam, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        super.onFailure(error, response);
                        ToastUtil.toast("数据请求失败，请重试");
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        super.onSuccess(json);
                        try {
                            // Keeps the profile for PayAndEnter before rendering it; if rendering
                            // throws, data is still set.
                            data = json.getJSONObject("data");
                            populateFromJson(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    protected void handleFailureMessage(Throwable error,
                            String responseBody) {
                        super.handleFailureMessage(error, responseBody);
                        ToastUtil.toast("数据请求失败，请重试");
                    }

                });

    }

    /**
     * Renders the profile. "icon" indexes the built-in avatar list, and -1 means the image path in
     * "cusIcon" is appended to URL_AVATAR_PATH and loaded.
     */
    private void populateFromJson(JSONObject json) throws JSONException {
        int icon = json.getInt("icon");
        if (icon != -1) {
            avatarV.setImageBitmap(bmps[icon]);
        } else {
            ImageLoader.getInstance().displayImage(
                    RequestFactory.URL_AVATAR_PATH
                            + json.getString("cusIcon"), avatarV);
        }

        nameV.setText(json.getString("nickname"));

        // Only tools with num > 0 are used, and they are matched by their "pname" string; any
        // other tool is ignored.
        JSONArray toolArray = json.getJSONArray("tools");
        for (int i = 0; i < toolArray.length(); i++) {
            JSONObject tool = toolArray.getJSONObject(i);
            int num = tool.getInt("num");
            if (num > 0) {
                if ("锦囊妙计".equals(tool.getString("pname"))) {
                    helpNum = num;
                    helpToolNumV.setText("X" + helpNum);
                    setHelpToolState(true);
                } else if ("双倍护符".equals(tool.getString("pname"))) {
                    // The double tool only gets a click listener, whose handler shows a toast that
                    // it cannot be used in single mode.
                    doubleNum = num;
                    doubleToolTipV.setText("无法使用");
                    listenClickOnView(R.id.double_tool);
                }
            }
        }
    }

    /**
     * Fetches this round's questions. An "error" code shows the message and closes; otherwise the
     * list is stored and the Go button is shown and wired.
     */
    private void reqQuestions() {
        RequestFactory.post(
                RequestFactory.URL_AWARDS_QUESTIONS,
                new RequestParams("userid", GlobalVar.userId),
                new JsonHttpResponseHandler() {
                    public void onSuccess(JSONObject json) {
                        hideLoading();
                        try {
                            if (json.getString("code").equals("error")) {
                                new CustomAlertDialog.Builder(
                                        AwardsStageActivity.this)
                                        .setTitle("提示")
                                        .setMessage(json.getString("msg"))
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        finish();
                                                    }
                                                })
                                        .create()
                                        .show();
                            } else {
                                findViewById(R.id.waiting).setVisibility(View.GONE);
                                // questionList is set before Go is wired, so start() always has a
                                // list to read.
                                questionList = json.getJSONArray("data");
                                totalCntV.setText("共" + questionList.length()
                                        + "题");
                                leftCntV.setText("剩余" + questionList.length()
                                        + "题");
                                goV.setVisibility(View.VISIBLE);
                                listenClickOnView(R.id.go);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailureMessage(Throwable error,
                            String responseBody) {
                        super.handleFailureMessage(error, responseBody);
                        // Failed requests repeat silently up to five times in total; after that
                        // loading is hidden and a toast asks the user to leave.
                        if (retryCnt < 5) {
                            reqQuestions();
                            retryCnt++;
                        } else {
                            hideLoading();
                            ToastUtil.toast("数据请求失败，请退出重试");
                        }
                    }

                });
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so the task no longer posts to mHandler after the activity is gone.
        mTimer.cancel();
    }

    /**
     * Network-failure retries made by PayAndEnter; it stops retrying at ten.
     */
    int payRetry = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.top_close:
            onBackPressed();
            break;
        // Help reveals the current answer, subject to the checks in setRightAnswer.
        case R.id.help_tool:
            setRightAnswer();
            break;
        case R.id.double_tool:
            ToastUtil.toast("单人模式下无法使用双倍护符");
            break;
        case R.id.go:
            start();
            break;
        case R.id.skip:
            try {
                // Skip works only during a round; the current question is not flagged, so gotoNext
                // can return to it later.
                if(isGameStarted){
                    gotoNext();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }

    }

    /**
     * Grid of candidate keys backed by answerStrs. Each key's click is bound to its position only
     * if a round has started when the view is built.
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
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A fresh item is inflated on every call and convertView is ignored, so each refresh
            // rebinds click state from isGameStarted.
            View view = mInflater.inflate(R.layout.answer_grid_item, null);
            final Button ansBtn = (Button) view
                    .findViewById(R.id.answer_item);
            // The key's id is replaced after the lookup above, so the grid's own views are never
            // searched for answer_item later.
            ansBtn.setId(ANSWER_KEY_ID);
            ansBtn.setText(answerStrs[position]);
            if(isGameStarted){
                ansBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onAnswerKeyClick(position);
                    }
                });
            } else {
                ansBtn.setEnabled(false);
                ansBtn.setClickable(false);
            }

            return view;
        }
    };


    /**
     * Puts the pressed key into the leftmost empty slot, where empty means the tag is null. With
     * slots [A, empty, B], the key goes to index 1. When the row is full, every slot is compared
     * with the decoded answer.
     */
    public void onAnswerKeyClick(int pos) {
        int answerIndex = -1;
        if (answerStrs[pos] != null) {// 所选文字不为空
            answerIndex = -1;
            Button btn = null;
            // If no slot is free, answerIndex stays -1 and btn is the last slot, which is left
            // unchanged.
            for (int i = 0; i < myAnswerP.getChildCount(); i++) {
                btn = (Button) myAnswerP.getChildAt(i).findViewById(
                        R.id.answer_item);
                if (btn.getTag() == null) {
                    answerIndex = i;
                    break;
                }
            }

            // 找到空位则填入所选文字，已填满则无法继续添加
            if (answerIndex != -1) {
                btn.setText(answerStrs[pos]);
                btn.setTag(answerStrs[pos]);
            }

            // 检查答案区是否全部填满
            boolean isAllSet = true;
            // This check runs on every press, so pressing a key when the row is already full
            // repeats the comparison and the blink.
            for (int i = 0; i < myAnswerP.getChildCount(); i++) {
                Button btn1 = (Button) myAnswerP.getChildAt(i).findViewById(
                        R.id.answer_item);
                if (btn1.getTag() == null) {
                    isAllSet = false;
                    break;
                }
            }

            if (isAllSet) {
                String answ = getCurrentAnswer();
                String correct = WordMixer.decode(answerVal);
                // Answers are judged only during a round; a right answer advances, and a wrong one
                // blinks the mismatched slots.
                if(isGameStarted){
                    if (answ.equals(correct)) {// 答案正确
                        showRightAnswer(correct);
                    } else {
                        hilightIncorrect(answ, correct);
                    }
                }
                

            }
        }
    }

    /**
     * Handles a solved question: it flags the question in questionList, moves on, updates the
     * remaining count and reports the answer to the server. Both a full correct row and the end of
     * the help animation lead here.
     */
    private void showRightAnswer(String correct) {
        // 显示图示
        AnimationHelper.enlargeAndDismiss(rightTipV, this);

        // isRight的题暂时不显示
        try {
            // quesIndex is one past the current question, so quesIndex-1 is the question just
            // answered.
            questionList.getJSONObject(quesIndex-1).put("isRight", true);
            // gotoNext only posts the next load, which runs after this method returns on the main
            // thread, so questionId below still holds the answered question's id.
            gotoNext();
            rightCnt++;
            // With 10 questions and 3 solved, the label reads 剩余7题.
            int left = questionList.length()-rightCnt;
            leftCntV.setText("剩余"+left+"题");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        // 上报答对记录
        RequestParams rParam = new RequestParams();
        rParam.put("userid", GlobalVar.userId + "");
        rParam.put("qid", questionId + "");
        rParam.put("answer", correct);

        RequestFactory.post(RequestFactory.URL_VERIFY_AWARDS_ANSWER, rParam,
                new AsyncHttpResponseHandler() {
                    public void onSuccess(String resp) {
                       try {
                        JSONObject jobj = new JSONObject(resp);
                        if (!"ok".equals(jobj.getString("code"))) {
                            ToastUtil.toast(jobj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    }
                });
    }

    /**
     * Collects the character positions where the answers differ, e.g. "ABCD" against "ABDC" gives
     * [2, 3]. It then starts the blink sequence on those slots, which requires correct to be at
     * least as long as userAnswer.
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
        Message msg = mHandler.obtainMessage(MSG_INCORRECT_BLINK);
        Bundle bundle = new Bundle();
        bundle.putIntArray("incorrectPos", data);
        msg.setData(bundle);
        // Resetting before sending makes the new sequence begin with red.
        blink_count = 0;
        mHandler.sendMessage(msg);
    }

    /**
     * 获取本次回答的答案
     */
    private String getCurrentAnswer() {
        // Joins the slot texts left to right; it is called only when every slot is tagged.
        String str = "";
        for (int i = 0; i < myAnswerP.getChildCount(); i++) {
            str += ((Button) myAnswerP.getChildAt(i).findViewById(
                    R.id.answer_item)).getText();
        }
        return str;
    }

    /**
     * Clearing the tag frees the slot, so the next key press fills it if it is the leftmost free
     * one.
     */
    protected void removeAnswer(View view) {
        Button btn = (Button) view;
        btn.setText(null);
        btn.setTag(null);
    }

    /**
     * During a round, leaving needs confirmation, because the dialog says quitting gives up the
     * round for good; before start it closes at once.
     */
    public void onBackPressed() {
        if(isGameStarted){
            new CustomAlertDialog.Builder(AwardsStageActivity.this)
            .setTitle("提示")
            .setMessage("正在进行有奖答题，退出视为放弃，将无法再次参与，确认放弃?")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setNegativeButton("取消", null)
            .create()
            .show();
        } else {
            finish();
        }
    }

    /**
     * Id of the question on screen; showRightAnswer reports it with the answer.
     */
    int questionId;

    /**
     * Shows one question according to its "type": 1 for text, 2 for up to three keywords, 3 for a
     * titled picture. It then loads the keys, stores answerVal and rebuilds the answer row.
     * Callers increment quesIndex afterwards.
     */
    private void loadQuestion(JSONObject quesObj) throws JSONException {
        questionId = quesObj.getInt("id");
        String content = quesObj.getString("content");

        // At this point quesIndex is still the index being loaded, so index 0 shows 第1题.
        quesSeqV.setText("第" + (quesIndex+1) + "题");
        int type = quesObj.getInt("type");
        if (type == 1) { // 文字题
            singleQuestionV.setVisibility(View.VISIBLE);
            keywordQuesLy.setVisibility(View.GONE);
            imgTitleV.setVisibility(View.GONE);
            singleQuestionV.setText(content+"");

            mHandler.sendEmptyMessage(MSG_RESET_IMG); // 回复默认值
        } else if (type == 2) { // 关键字题
            singleQuestionV.setVisibility(View.GONE);
            keywordQuesLy.setVisibility(View.VISIBLE);
            imgTitleV.setVisibility(View.GONE);

            // Splits on an ASCII or a full-width comma, so "春,夏，秋" gives three keywords; parts
            // beyond the third are dropped.
            String[] str = content.split(",|，");
            if (str != null) {
                for (int i = 0; i < str.length; i++) {
                    if(i < 3){
                        keywordQues[i].setText(str[i].trim());
                    }
                }
            }

            mHandler.sendEmptyMessage(MSG_RESET_IMG); // 回复默认值
        } else if (type == 3) { // 图片题
            keywordQuesLy.setVisibility(View.GONE);
            singleQuestionV.setVisibility(View.GONE);
            imgTitleV.setVisibility(View.VISIBLE);
            imgTitleV.setText(content);
            imgV.setVisibility(View.VISIBLE);
            String url = quesObj.getString("url");
            // The placeholder shows while the picture loads; the result is cached in memory and on
            // disk for repeat visits.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .showImageOnLoading(R.drawable.img_default)
                    .cacheOnDisc(true).cacheInMemory(true).build();
            ImageLoader.getInstance().displayImage(
                    RequestFactory.URL_FILE_PATH + url,
                    imgV, options);
        }

        // 激活帮助道具的使用
        if (helpNum > 0) {
            setHelpToolState(true);
        }

        // 显示待选文字
        JSONArray answerKeys = quesObj.getJSONArray("answerKeys");
        int i = 0;
        // Exactly ANSWER_KEY_COUNT keys are read. A shorter array throws before answerVal and the
        // answer row are replaced, leaving the previous question's slots in place.
        for (i = 0; i < Constants.ANSWER_KEY_COUNT; i++) {
            answerStrs[i] = answerKeys.getString(i);
        }
        mAdapter.notifyDataSetChanged();

        // Old slots are removed on every load, so tags from the previous question never carry
        // over.
        myAnswerP.removeAllViews();
        answerVal = quesObj.getString("answerVal");// 解题key

        View.OnClickListener ansOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAnswer(v);
            }
        };
        // One empty slot is created per character of the decoded answer; the full-row check and
        // the help animation rely on this count.
        if(isGameStarted){
            String decodedStr = WordMixer.decode(answerVal);
            int rightAnswerNum = decodedStr.length();
            for (i = 0; i < rightAnswerNum; i++) {
                View answerV = mInflater.inflate(R.layout.answer_grid_item, null);
                Button ans = (Button) answerV
                        .findViewById(R.id.answer_item);
                ans.setOnClickListener(ansOnClick);
                myAnswerP.addView(answerV);
            }
        }

    }

    /**
     * A disabled help button gets the dead_color tint; enabling it removes the tint.
     */
    private void setHelpToolState(boolean isEnabled) {
        helpV.setEnabled(isEnabled);
        helpV.setClickable(isEnabled);
        if (!isEnabled) {
            helpV.setColorFilter(this.getResources().getColor(R.color.dead_color));
        } else {
            helpV.setColorFilter(null);
        }
    }

    /**
     * Reveals the answer one slot at a time, spends a help tool, and reports the use to the
     * server. A use is refused after three in this round, and nothing happens before a question
     * has loaded.
     */
    private void setRightAnswer() {

        if(useHelpNum == 3){
            ToastUtil.toast("有奖答题妙计锦囊现用三次，无法继续使用");
            return;
        }
        
        if (answerVal == null) {
            return;
        }

        final String answ = WordMixer.decode(answerVal);

        // The handler is created on the main thread during a click, so slot writes happen on the
        // UI thread. Each message fills slot arg1 with the character at arg1 and schedules the
        // next one 100 ms later; with a 4-character answer, slots fill at 0, 100, 200 and 300 ms
        // and showRightAnswer runs at about 400 ms.
        Handler lHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 < answ.length()) {
                    Button btn = (Button) myAnswerP.getChildAt(msg.arg1)
                            .findViewById(R.id.answer_item);
                    String txt = answ.substring(msg.arg1, msg.arg1 + 1);
                    // Only the text is set, not the tag, so key presses during the animation still
                    // see these slots as empty.
                    btn.setText(txt);

                    Message newMsg = obtainMessage(0);
                    newMsg.arg1 = msg.arg1 + 1;
                    sendMessageDelayed(newMsg, 100);
                } else {
                    showRightAnswer(answ);
                }
            }

        };
        Message msg = lHandler.obtainMessage(0);
        msg.arg1 = 0;
        msg.sendToTarget();
        // The count drops and the limit check runs at once, before the animation finishes.
        helpNum--;
        useHelpNum++;
        helpToolNumV.setText("X" + helpNum);

        // With 1 help left, or on the third use, the button greys out right away.
        if (helpNum <= 0 || useHelpNum >= 3) {
            setHelpToolState(false);
        }
        // The server report carries the user id and device user name; a non-"ok" reply only shows
        // its message.
        RequestParams rParam = new RequestParams();
        rParam.put("userid", GlobalVar.userId + "");
        rParam.put("username", GlobalVar.getDevUserName(AwardsStageActivity.this));

        RequestFactory.post(RequestFactory.URL_USE_HELP, rParam,
                new AsyncHttpResponseHandler() {
                    public void onSuccess(String resp) {
                        try {
                            JSONObject jobj = new JSONObject(resp);
                            if (!"ok".equals(jobj.getString("code"))) {
                                ToastUtil.toast(jobj.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Finds the next unsolved question by scanning forward from quesIndex and wrapping around.
     * With 5 questions and question 2 showing (quesIndex 3), if 3 and 4 are flagged, the scan
     * checks 3, then 4, then chooses 0. If every question is flagged, the round is submitted and
     * the countdown stops.
     */
    private void gotoNext() throws JSONException {
        if (questionList == null || questionList.length() == 0) {
            return;
        }
        
        int nextQid = -1;
        for (int i = 0; i < questionList.length(); i++) {
            // The modulo brings skipped questions back; if the current question is the only
            // unflagged one, the scan returns to it.
            int index = (quesIndex+i)%questionList.length();
            if(!questionList.getJSONObject(index).has("isRight")){
                nextQid = index;
                break;
            }
        }
        
        // quesIndex temporarily holds the target index itself; MSG_LOAD_QUESTION loads it and then
        // increments it.
        if (nextQid != -1) {
            quesIndex = nextQid;
            mHandler.sendEmptyMessage(MSG_LOAD_QUESTION);
        } else {
            mHandler.sendEmptyMessage(MSG_SUBMIT_RESULT);
            mTimer.cancel();
        }
    }
    
    /**
     * Asks the server to open the round. On "ok" it loads question 0 and starts the countdown; on
     * a network failure the Go button comes back.
     */
    private void start() {
        // Hiding Go first stops a second press while the request is in flight.
        goV.setVisibility(View.GONE);
        RequestParams rParam = new RequestParams("userid",  GlobalVar.userId);
        RequestFactory.post(RequestFactory.URL_START,
                rParam, new JsonHttpResponseHandler() {
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.getString("code").equals("ok")) {
                                // The flag must be set before loadQuestion so the answer slots get
                                // built and the keys become clickable.
                                isGameStarted = true;
                                quesIndex = 0;
                                loadQuestion(questionList.getJSONObject(quesIndex));
                                quesIndex++;
                                LogX.print("开始时间=="+new Date().toLocaleString());
                                // run() executes on the Timer's own thread and touches the UI only
                                // through mHandler messages.
                                TimerTask task = new TimerTask() {

                                    @Override
                                    public void run() {
                                        // 600 s at 0.1 per tick is about 6000 ticks; the float
                                        // total drifts, so the end test uses <= 0 rather than
                                        // equality.
                                        leftTime -= 0.1;
                                        mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                                        // The timer is cancelled before submitting, so no further
                                        // ticks are posted after the submit message.
                                        if (leftTime <= 0) {
                                            mTimer.cancel();
                                            mHandler.sendEmptyMessage(MSG_SUBMIT_RESULT);
                                        }
                                    }
                                };
                                mTimer.schedule(task, 100, 100); // 延时0.1秒，每隔0.1秒执行一次task
                            } else {
                                ToastUtil.toast(json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailureMessage(Throwable error, String responseBody) {
                        super.handleFailureMessage(error, responseBody);
                        ToastUtil.toast("数据请求失败，请重试");
                        // Showing Go again lets the user retry start().
                        goV.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Posts the elapsed milliseconds and the solved count to the end-of-round address; either
     * result is only shown as a toast.
     */
    private void submitResult(int timecost, int rightNum) {
        RequestParams rParam = new RequestParams();
        rParam.put("userid", GlobalVar.userId+"");
        rParam.put("timecost", timecost+"");
        rParam.put("rightnum", rightNum+"");
        RequestFactory.post(RequestFactory.URL_END, rParam,
                new JsonHttpResponseHandler() {
                   @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.getString("code").equals("ok")) {
                                ToastUtil.toast("成绩已提交！");
                            } else {
                                ToastUtil.toast(json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                   @Override
                protected void handleFailureMessage(Throwable error, String responseBody) {
                    super.handleFailureMessage(error, responseBody);
                    ToastUtil.toast("成绩提交失败！");
                }
                });
    }
    
    /**
     * Counts questions flagged "isRight" true; unanswered or skipped questions have no key and are
     * not counted.
     */
    private int getRightNum(){
        int count = 0;
        for (int i = 0; i < questionList.length(); i++) {
            try {
                if(questionList.getJSONObject(i).has("isRight")
                        && questionList.getJSONObject(i).getBoolean("isRight")){
                    count++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
    
    /**
     * Buys the entry ticket with profile coins. If the cached coins fall short, it opens
     * WXEntryActivity and closes; otherwise it asks the server to buy and, on "ok", continues to
     * reqQuestions.
     */
    private void PayAndEnter(final int pay){
        // Network failures call this again with payRetry raised; after ten failures the call does
        // nothing.
        if(payRetry < 10){
            try {
                // data is null if the profile request has not succeeded, since checkState and
                // reqData run in parallel.
                if (data == null) {
                    ToastUtil.toast("数据请求失败，请重试");
                    finish();
                    return;
                }
                final int myCoins = data.getInt("coins");
                // Example: 30 coins against a 50-coin ticket shows that 20 more coins are needed.
                if(myCoins < pay){
                    ToastUtil.toast("还差"+(pay-myCoins)+"枚金币，先赚点再去参与吧");
                    Intent intent = new Intent(this, WXEntryActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    RequestParams rParam = new RequestParams();
                    rParam.put("userid", GlobalVar.userId+"");
                    rParam.put("cost", pay+"");
                    // Any reply code other than "ok" is treated as too few coins, and the
                    // shortfall shown uses the cached myCoins.
                    RequestFactory.post(RequestFactory.URL_BUY_TICKET,
                            rParam, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    try {
                                        if (json.getString("code").equals("ok")) {
                                            ToastUtil.toast("恭喜您已进入有奖答题，准备开始吧！");
                                            // A successful purchase joins the same path as an "ok"
                                            // eligibility check, fetching the questions.
                                            reqQuestions();
                                        } else {
                                            ToastUtil.toast("还差"+(pay-myCoins)+"枚金币，先赚点再去参与吧");
                                            Intent intent = new Intent(AwardsStageActivity.this, WXEntryActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                protected void handleFailureMessage(Throwable error, String str) {
                                    super.handleFailureMessage(error, str);
                                    payRetry++;
                                    PayAndEnter(pay);
                                }
                            });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }

}
