/*
 * Shows a shop screen whose coins, avatar and two tool counts come from a profile JSON, and buys
 * tools from it. The profile either arrives as the launching intent's "data" extra or is fetched
 * from the profile endpoint, and populateFromJson fills the views from it. Buy buttons confirm
 * with a dialog before buyTool posts the order. The profile is kept in the data field, which the
 * custom-icon purchase reads and updates, and the coin label is both the display and the start
 * value for the count-down animation.
 */
package com.dorriro.onlineanswer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketActivity extends BaseActivity implements View.OnClickListener {

    ImageView avatarV;
    TextView helpAnswNumV, doubleScoreNumV, coinsV, toolDescV, cusIconLockV, moreCoinV;
    /**
     * anim is one slide-in animation shared by both tool counters; jumpAnim is replayed on the
     * coins button by the timer started in initView.
     */
    Animation anim, enlargeAnim, jumpAnim;

    /**
     * Profile JSON from the intent or the server; it stays null until one of them parses, and
     * buyTool writes the unlock flag back into it.
     */
    JSONObject data;

    @Override
    public void initView() {
        setContentView(R.layout.activity_market);

        avatarV = (ImageView) findViewById(R.id.avatar);
        helpAnswNumV = (TextView) findViewById(R.id.help_answ_num);
        doubleScoreNumV = (TextView) findViewById(R.id.double_score_num);
        coinsV = (TextView) findViewById(R.id.coins);
        toolDescV = (TextView) findViewById(R.id.tool_description);
        cusIconLockV = (TextView) findViewById(R.id.cus_icon_tool);
        moreCoinV = (TextView) findViewById(R.id.getMoreCoins);

        listenClickOnView(R.id.getMoreCoins);
        listenClickOnView(R.id.market_top_close);
        listenClickOnView(R.id.buy_cusicon);
        listenClickOnView(R.id.help_buy_single);
        listenClickOnView(R.id.help_buy_ten);
        listenClickOnView(R.id.double_buy_single);
        listenClickOnView(R.id.double_buy_ten);

        anim = AnimationUtils.makeInChildBottomAnimation(this);
        enlargeAnim = AnimationUtils.loadAnimation(this, R.anim.shield_enlarge);
        jumpAnim = AnimationUtils.loadAnimation(this, R.anim.jump_shake);

        // Periodically shake the "get more coins" button
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                moreCoinV.startAnimation(jumpAnim);
                // The next shake is queued only while the activity is not finishing, so the loop
                // ends after close; the first shake comes 2.5 s after initView and later ones
                // every 10 s.
                if (!isFinishing()) {
                    sendEmptyMessageDelayed(MSG_GET_COINS, 10000);
                }
            }
        };
        handler.sendEmptyMessageDelayed(MSG_GET_COINS, 2500);


        // A passed-in profile is shown at once and no request is made; if it fails to parse, only
        // the stack trace is printed and nothing is retried.
        String dataStr = getIntent().getStringExtra("data");
        if (dataStr != null) {
            try {
                data = new JSONObject(dataStr);
                populateFromJson(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            reqData();
        }
    }

    /**
     * Every read throws on a missing key, so filling stops at the first absent field and views
     * already set keep their new values.
     */
    private void populateFromJson(JSONObject data) throws JSONException {
        coinsV.setText("" + data.getString("coins"));

        int icon = data.getInt("icon");
        // An icon of -1 selects the uploaded avatar, loaded asynchronously from the avatar URL
        // path plus cusIcon; any other value goes to ImgResManager.getAvatar.
        if (icon != -1) {
            avatarV.setImageBitmap(ImgResManager.getAvatar(icon));
        } else {
            ImageLoader.getInstance().displayImage(RequestFactory.URL_AVATAR_PATH + data.getString("cusIcon"),
                    avatarV);
        }

        JSONArray toolArray = data.getJSONArray("tools");

        // Each entry carries pname and num; names setToolNum does not match are ignored.
        for (int i = 0; i < toolArray.length(); i++) {
            JSONObject jobj = toolArray.getJSONObject(i);
            String name = jobj.getString("pname");
            setToolNum(name, jobj.getInt("num"));
        }

        // Only a flag of 1 swaps in the activated drawable; any other value leaves the drawable
        // from the layout.
        if (data.getInt("cusiconUnlock") == 1) {
            cusIconLockV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cus_icon_activated, 0, 0);
        }
    }

    /**
     * Matches the two tool names exactly and shows the count as "X" plus the number, e.g. 3
     * becomes "X3", replaying the slide-in; any other name changes nothing.
     */
    private void setToolNum(String pName, int num) {
            if ("锦囊妙计".equals(pName)) {
                helpAnswNumV.setText("X" + num);
                helpAnswNumV.startAnimation(anim);
            } else if("双倍护符".equals(pName)){
                doubleScoreNumV.setText("X" + num);
                doubleScoreNumV.startAnimation(anim);
            }
    }

    /**
     * On success the "data" object replaces the field before the views are filled, so buy_cusicon
     * can check it; a failed request or a parse error shows a retry toast.
     */
    private void reqData() {
        RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
        RequestFactory.post(RequestFactory.URL_PROFILE, rParam, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                super.onFailure(throwable, errorResponse);
                ToastUtil.toast("数据请求失败，请重试");
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    data = response.getJSONObject("data");
                    LogX.print(data.toString());
                    populateFromJson(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.toast("数据请求失败，请重试");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every buy button opens the same confirm dialog; only OK calls buyTool, with a quantity
        // of 1 or 10, and cancel just closes it.
        switch (v.getId()) {
            case R.id.market_top_close:
                finish();
                break;
            case R.id.getMoreCoins:
                startActivity(new Intent(this, WXEntryActivity.class));
                break;
            case R.id.help_buy_single:
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定购买? ")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyTool("锦囊妙计",1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                break;
            case R.id.help_buy_ten:
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定购买? ")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyTool("锦囊妙计",10);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                break;
            case R.id.double_buy_single:
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定购买? ")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyTool("双倍护符",1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                break;
            case R.id.double_buy_ten:
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定购买? ")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyTool("双倍护符",10);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                break;
            case R.id.buy_cusicon:
                // Ignored until a profile is stored, since the unlock check reads it; an icon
                // already unlocked only shows a toast.
                if (data == null) {
                    break;
                }
                try {
                    if(data.getInt("cusiconUnlock") == 1){
                        ToastUtil.toast("已经解锁");
                        break;
                    }
                    new AlertDialog.Builder(this).setTitle("提示")
                            .setMessage("确定购买? ")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    buyTool("自定义头像", 1);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sends userid, toolname and the quantity as a string; the screen is updated only when
     * getRespData returns a non-null payload.
     */
    private void buyTool(final String toolName, int num) {
        showLoading("正在操作...");
        RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
        rParam.put("toolname", toolName);
        rParam.put("num", "" + num);
        RequestFactory.post(RequestFactory.URL_BUY_TOOL, rParam, new JsonHttpResponseHandler() {
            public void onSuccess(org.json.JSONObject response) {
                super.onSuccess(response);
                if (getRespData(response) != null) {
                    JSONObject respData = (JSONObject) getRespData(response);
                    // The unlock is written into the stored profile so a later tap on buy_cusicon
                    // is refused locally.
                    if("自定义头像".equals(toolName)){
                        try {
                            data.put("cusiconUnlock",1);
                            cusIconLockV.setCompoundDrawablesWithIntrinsicBounds(
                                    0, R.drawable.cus_icon_activated, 0, 0);
                            Integer newCoins = respData.getInt("newcoins");
                            animUpdateCoins(newCoins);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // This local data is the response payload and hides the profile field;
                        // newnum is the tool's new total and newcoins the balance after payment.
                        JSONObject data = (JSONObject) getRespData(response);
                        try {
                            Integer newNum = data.getInt("newnum");
                            setToolNum(toolName, newNum);

                            Integer newCoins = data.getInt("newcoins");
                            animUpdateCoins(newCoins);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // Counts the displayed coins down step by step to the new value
    private void animUpdateCoins(final int newCoins) {
        // Each message carries the shown value in arg1, and the handler posts the next one at once
        // until it reaches newCoins, stepping by 10 while more than 10 away, then by 1. For 125 to
        // 100 the label shows 115, 105, 104, 103, 102, 101, 100. If newCoins is not below the
        // shown value, the label stays as it is.
        final int oldCoins = Integer.valueOf(coinsV.getText().toString());
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 > newCoins) {
                    if ((msg.arg1 - newCoins) > 10) {
                        msg.arg1 -= 10;
                    } else {
                        msg.arg1 -= 1;
                    }

                    coinsV.setText("" + msg.arg1);
                    // A fresh message is needed because the one being handled is recycled after
                    // handleMessage returns.
                    Message newMsg = obtainMessage();
                    newMsg.arg1 = msg.arg1;
                    sendMessage(newMsg);
                }
            }
        };
        Message newMsg = handler.obtainMessage();
        newMsg.arg1 = oldCoins;
        newMsg.sendToTarget();
    }

    /**
     * What-code for the shake timer's messages in initView.
     */
    private static final int MSG_GET_COINS = 0x111;

    /**
     * Sets the description for the tapped tool's view id and replays a slide-in on it; an unlisted
     * id keeps the previous text but still animates.
     */
    public void showToolDescription(View view) {

        switch (view.getId()) {
            case R.id.help_tool:
                toolDescV.setText(R.string.help_tool_desc);
                break;
            case R.id.help_tool_10:
                toolDescV.setText(R.string.help_tool_10_desc);
                break;
            case R.id.double_tool:
                toolDescV.setText(R.string.double_tool_desc);
                break;
            case R.id.double_tool_10:
                toolDescV.setText(R.string.double_tool_10_desc);
                break;
            case R.id.cus_icon_tool:
                toolDescV.setText(R.string.cus_icon_desc);
                break;
        }

        toolDescV.startAnimation(AnimationUtils.makeInChildBottomAnimation(this));
    }
}
