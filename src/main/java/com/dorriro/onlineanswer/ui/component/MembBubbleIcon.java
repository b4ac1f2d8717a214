/*
 * Draws one player in the answering game as a layout: avatar, name, life bar with a numeric value,
 * speech bubble or voice answer, energy balls, and shield, blast, double and target effects. The
 * constructor inflates a left or right layout based on team and caches the child views.
 * setMembInfo then loads a User and fixes totalLife as the bar's maximum. Game events come in
 * through setSpeech(JSONObject), onAttack and setUserEnergy, which update the User and start view
 * animations. Two Handlers on the UI thread hide finished effects and step the life bar. The class
 * reads and writes static state in StageActivity (isGameStarted, answerTimer, teamId) and compares
 * against GlobalVar.userId.
 */
package com.dorriro.onlineanswer.ui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.ui.vo.User;
import com.dorriro.onlineanswer.util.AnimationHelper;
import com.dorriro.onlineanswer.util.Constants;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MembBubbleIcon extends RelativeLayout {
    /**
     * The what code of the message that hides an effect view once its frame animation has played
     * through.
     */
    public static final int MSG_DISMISS_TOOL = 0x100;

    /**
     * The constructor installs an empty User so methods called before setMembInfo have an object
     * to use. setMembInfo replaces it, and so does setQuit before the game starts.
     */
    public User userInfo;
    public ImageView membIcon;// 成员头像
    private ProgressBar lifeBar;// 成员生命条
    private TextView lifeVal; // 生命值
    private ImageView membHoopV; // 组成员icon上的指示符（玩家回答问题的时候做滚动）
    private TextView nameV; // 成员用户名TextView
    private TextView bubbleTxt;// 答题内容文本
    private LinearLayout energyBar;// 能量条（可以使用道具的提示）
    /**
     * The team value picks the layout, the pivot of the bubble scale, the voice animation
     * drawables and the double-icon animation.
     */
    private int team;// 该对象对该的组（0左边，1 右边）
    LinearLayout voiceLayout;
    TextView voiceIcon; // 答题时候的语音answer信息
    ImageView bloodV; // 碰到小炸弹之后，出现掉血效果
    ImageView shieldV; // 碰到护盾之后出现护盾效果
    ImageView blastV;	// 碰到炸弹/炸药的时候的效果
    ImageView doubleIconV; // 给对方添加答题double的时候的提示效果
    
    // 生命变化提示TextView
    TextView lifeTipV; // +血/-血 的提示动画的view
    /**
     * Taken from the User in setMembInfo. It is the bar maximum and the denominator of the
     * "x/total" text, and later life changes don't update it.
     */
    private int totalLife; // 当前用户的总的生命值
    private View.OnClickListener listener; // 绑定的玩家点击监听器

    Activity mContext;

    public MembBubbleIcon(Context context, int team) {
        super(context);
        // The context must be an Activity; any other context fails this cast with
        // ClassCastException.
        this.mContext = (Activity) context;
        bindView(context, team);
        this.userInfo = new User();
    }

    @SuppressLint("NewApi")
    private void bindView(Context context, int team) {
        View convertView;
        // Team 0 inflates the left layout and any other value the right one. Inflating with this
        // as root attaches the children here, so the lookups below search them.
        if (team == 0) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.memb_bubble_icon, this);
        } else {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.memb_bubble_icon_right, this);
        }
        membIcon = (ImageView) convertView.findViewById(R.id.avator);
        membHoopV = (ImageView)convertView.findViewById(R.id.avator_hoop);
        bubbleTxt = (TextView) convertView.findViewById(R.id.speech); //答题问题时候的冒泡内容
        // The bubble stays hidden until setMembInfo or a speech call shows it.
        bubbleTxt.setVisibility(View.INVISIBLE);
        nameV = (TextView) convertView.findViewById(R.id.name);
        lifeBar = (ProgressBar) convertView.findViewById(R.id.life);
        lifeVal = (TextView) convertView.findViewById(R.id.life_val);
        energyBar = (LinearLayout) convertView.findViewById(R.id.energy_bar);
        lifeTipV = (TextView) convertView.findViewById(R.id.life_tip);
        blastV = (ImageView)convertView.findViewById(R.id.blast);
        doubleIconV = (ImageView)convertView.findViewById(R.id.card);
        voiceLayout = (LinearLayout) convertView
                .findViewById(R.id.speech_v_layout);
        voiceIcon = (TextView) convertView.findViewById(R.id.voice_icon);
        this.team = team;

        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.memb_root);
        initTools(rl);
    }

    /**
     * 设置组成员头像的点击事件
     * 
     * @param listener
     */
    public void setOnGameClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    private void initTools(RelativeLayout root) {
        shieldV = (ImageView) root.findViewById(R.id.shield_img);
    }

    /**
     * Plays shield_enlarge and then shield_to_normal from its end listener. The shield stays
     * visible until dismissItem fades it out.
     */
    private void setShieldAnim() {
        shieldV.setVisibility(View.VISIBLE);
        Animation shieldAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.shield_enlarge);
        shieldAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shieldV.startAnimation(AnimationUtils.loadAnimation(mContext,
                        R.anim.shield_to_normal));
            }
        });
        shieldV.startAnimation(shieldAnim);
    }

    /**
     * 获取动画的起始坐标
     */
    public int[] getAnimationPoint() {
        int[] location = new int[2];
        membIcon.getLocationOnScreen(location);
        LogX.print("get location on screen, x=" + location[0] + ", y="
                + location[1]);
        int width = mContext.getResources().getDimensionPixelSize(
                R.dimen.avator_width);
        location[0] += (width / 2);
        location[1] += (width / 2);
        LogX.print("get location on screen, after x=" + location[0] + ", y="
                + location[1]);
        return location;
    }

    /**
     * 设置成员用户的基本信息
     * 
     * @param membInfo
     */
    @SuppressLint("NewApi")
    public void setMembInfo(User membInfo) {
        this.userInfo = membInfo;
        nameV.setText(userInfo.getNickname());
        bubbleTxt.setText(userInfo.getAnnounce());
        bubbleTxt.setVisibility(View.VISIBLE);
        // The life at this moment becomes both the full bar and the maximum.
        totalLife = userInfo.getLife();
        lifeBar.setMax(totalLife);
        lifeBar.setProgress(totalLife);
        lifeVal.setText(totalLife + "/" + totalLife);
        // An icon of -1 means a custom avatar, loaded by URL from URL_AVATAR_PATH plus getCusIcon.
        // Any other value looks up a built-in avatar bitmap.
        if (userInfo.getIcon() != -1) {
            membIcon.setImageBitmap(ImgResManager.getAvatar(userInfo.getIcon()));
        }else {
        	ImageLoader.getInstance().displayImage(RequestFactory.URL_AVATAR_PATH+userInfo.getCusIcon(), membIcon);
		}
        // Only the local player's avatar gets the highlighted background.
        if (userInfo.getUserid() == GlobalVar.userId) {
            membIcon.setBackgroundResource(R.drawable.avatar_bg_hilight);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Member target user line off the game.
     */
    public void setOffline() {
        // With userid set to 0, showQuickProfile does nothing for this slot afterwards.
        userInfo.setUserid(0);
        userInfo.status = User.STATUS_OFFLINE;
        setSpeech("糟糕， 掉线了~~", false);
        membIcon.setEnabled(false);
    }

    /**
     * User break line, down to the game.
     */
    public void setQuit() {
        // During a game the member stays in place, marked STATUS_FAIL. Before the game the slot is
        // reset to an empty User with the default icon and an empty life bar.
        if (StageActivity.isGameStarted) {
            userInfo.status = User.STATUS_FAIL;
            setSpeech("有事先撤了， 大家玩的开心~~", false);
            AnimationHelper.toggleDismiss(bubbleTxt, mContext);
            membIcon.setEnabled(false);
        } else {
            userInfo = new User();
            nameV.setText("");
            voiceLayout.setVisibility(View.GONE);
            bubbleTxt.setText("有事先撤了，等会再来...");
            AnimationHelper.toggleDismiss(bubbleTxt, mContext);
            membIcon.setImageResource(R.drawable.male_icon);
            lifeBar.setProgress(0);
        }
    }

    /**
     * 设置成员角色的语音
     * 
     * @param words
     */
    public void setSpeech(String words, boolean isAnswer) {
        // Clears the correct/wrong mark for plain speech or empty text. An answer with text keeps
        // the mark that setSpeech(JSONObject) set just before calling this.
        if (!isAnswer || words == null || words.length() == 0) {
            bubbleTxt.setCompoundDrawables(null, null, null, null);
        }
        voiceLayout.setVisibility(View.GONE);
        bubbleTxt.setVisibility(View.VISIBLE);// a voice message hid it
        if (words == null || words.length() == 0) {
            words = "没答上来，囧";
        }
        bubbleTxt.setText(words);
        ScaleAnimation sAnim = null;
        // Scales from 0 to 1 on both axes, pivoting at the bottom-left for team 0 and the
        // bottom-right otherwise, so the bubble grows out of the avatar's side. fillAfter keeps
        // the final state.
        if (team == 0) {
            sAnim = new ScaleAnimation(0.0f, 1.0f, 0, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    1.0f);
        } else {
            sAnim = new ScaleAnimation(0.0f, 1.0f, 0, 1.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                    1.0f);
        }
        sAnim.setDuration(600);
        sAnim.setFillAfter(true);
        bubbleTxt.startAnimation(sAnim);
    }

    /**
     * Swaps in an animated drawable, starts it and plays the remote audio. On completion it stops
     * the animation and restores the static icon. The cast requires the team's voice resource to
     * be a frame animation.
     */
    private void playVoice(String voiceUrl) {
        if (team == 0) {
            voiceIcon.setBackgroundResource(R.anim.voice_anim);
        } else {
            voiceIcon.setBackgroundResource(R.anim.voice_anim_right);
        }
        final AnimationDrawable drawAnim = (AnimationDrawable) voiceIcon
                .getBackground();
        drawAnim.start();
        // 播放远程音频文件
        SoundManager.playNetResource(voiceUrl, new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                drawAnim.stop();
                if (team == 0) {
                    voiceIcon.setBackgroundResource(R.drawable.voice_node);
                } else {
                    voiceIcon.setBackgroundResource(R.drawable.voice_node_right_);
                }
            }
        });
    }

    /**
     * 设置语音回答问题
     */
    public void setVoiceSpeech(final String voiceUrl) {
        // The voice layout replaces the text bubble, and tapping the icon replays the audio. A
        // later setSpeech call hides the voice layout and shows the bubble again.
        bubbleTxt.setVisibility(View.GONE);
        voiceIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playVoice(voiceUrl);
            }
        });
        voiceLayout.setVisibility(View.VISIBLE);
        playVoice(voiceUrl);
    }

    /**
     * Returns true only when the answer's userid matches this member, so the caller can offer one
     * answer to every icon. isright 1 gives the correct mark, and any other value gives the wrong
     * mark.
     */
    public boolean setSpeech(JSONObject jsonAns) throws JSONException {
        boolean isMine = false;
        int userId = jsonAns.getInt("userid");
        if (userId == userInfo.getUserid()) {
            isMine = true;
            String ansWord = jsonAns.getString("answer");
            if (jsonAns.getInt("isright") == 1) {//正确
                bubbleTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.correct, 0);
            } else {//错误
                bubbleTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.wrong, 0);
            }
            setSpeech(ansWord, true);
        }
        return isMine;
    }

    /**
     * 设置组员开始回问题的时候的显示的信息（随即文字）
     */
    public void setOnQuestion() {
        // A null result leaves the bubble unchanged for this question.
        String speech = getRandomTxt();
        if (speech != null) {
            bubbleTxt.setCompoundDrawables(null, null, null, null);
            bubbleTxt.setVisibility(View.VISIBLE);
            bubbleTxt.setText(speech);
            ScaleAnimation sAnim = null;
            if (team == 0) {
                sAnim = new ScaleAnimation(0.0f, 1.0f, 0, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            } else {
                sAnim = new ScaleAnimation(0.0f, 1.0f, 0, 1.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            }
            sAnim.setDuration(600);
            bubbleTxt.startAnimation(sAnim);
        }
    }

    /**
     * nextInt draws from 0 to 3·len−1, and only indices below len map to a text, so about one call
     * in three returns one. Example: len 4 gives 12 values, 4 of them texts. An empty
     * RANDOM_THINKING makes nextInt(0) throw IllegalArgumentException.
     */
    private String getRandomTxt() {
        String speech = null;
        Random r = new Random();
        int idx = r.nextInt(Constants.RANDOM_THINKING.length * 3);
        if (idx < Constants.RANDOM_THINKING.length) {
            speech = Constants.RANDOM_THINKING[idx];
        }
        return speech;
    }

    public void setOffQuestion() {
        AnimationHelper.toggleDismiss(bubbleTxt, mContext);
    }

    /**
     * 碰到炸弹时候的效果。 抖动 + 火爆
     */
    public void avatarShake(int toolId) {
        // toolId 0 plays the blast frames with bang02, and any other id plays the bomb frames with
        // bang01, both together with the shake.
        membIcon.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.shake_rotate));
        if (toolId == 0) {
            blastV.setBackgroundResource(R.anim.blast);
            SoundManager.play(R.raw.bang02);
        } else {
            blastV.setBackgroundResource(R.anim.bomb);
            SoundManager.play(R.raw.bang01);
        }
        final AnimationDrawable anim = (AnimationDrawable) blastV
                .getBackground();
        anim.start();
        blastV.setVisibility(View.VISIBLE);
        // The frame durations are summed so the view is hidden after one pass. Example: 5 frames
        // of 80 ms hide it after 400 ms.
        int size = anim.getNumberOfFrames();
        int totalTime = 0;
        for (int i = 0; i < size; i++) {
            totalTime += anim.getDuration(i);
        }
        Message msg = mHandler.obtainMessage(MSG_DISMISS_TOOL);
        msg.obj = blastV;
        mHandler.sendMessageDelayed(msg, totalTime);
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds this
     * view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISMISS_TOOL:
                ((View) msg.obj).setVisibility(View.GONE);
                break;
            }
        }
    };

    /**
     * 生命值变化时候的效果展示
     * 
     * @param newLife
     */
    private void animUpdateLife(final int newLife) {
        // Starts from the bar's current progress, not from userInfo. The tip shows the signed
        // difference, red when negative and green when positive, and no animation runs when the
        // difference is 0.
        final int curLife = lifeBar.getProgress();
        final int dV = newLife - curLife;
        if (dV != 0) {
            if (dV < 0) {
                lifeTipV.setText(dV + "");
                lifeTipV.setTextColor(Color.RED);
            } else if (dV > 0) {
                lifeTipV.setText("+" + dV);
                lifeTipV.setTextColor(Color.GREEN);
            }
            lifeTipV.setVisibility(View.VISIBLE);
            Animation lifeTipAnim = AnimationUtils.loadAnimation(mContext,
                    R.anim.life_tip_anim);
            lifeTipV.startAnimation(lifeTipAnim);
            lifeTipAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lifeTipV.setVisibility(View.GONE);
                }
            });

            @SuppressLint("HandlerLeak")
            Handler lHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The comparison with curLife fixes the direction, and the arg1 test ends the
                    // loop at the target. Every 10 ms the bar moves 5 toward newLife and is
                    // clamped there. Example: 100 down to 88 shows 95, 90, 88, then stops.
                    if (newLife > curLife && msg.arg1 < newLife) {
                        // 每步5点，最后一步不越过目标值
                        msg.arg1 = Math.min(msg.arg1 + 5, newLife);
                        lifeBar.setProgress(msg.arg1);
                        lifeVal.setText(msg.arg1 + "/" + totalLife);
                        Message newMsg = obtainMessage();
                        newMsg.arg1 = msg.arg1;
                        sendMessageDelayed(newMsg, 10);
                    } else if (newLife < curLife && msg.arg1 > newLife) {
                        msg.arg1 = Math.max(msg.arg1 - 5, newLife);
                        lifeBar.setProgress(msg.arg1);
                        lifeVal.setText(msg.arg1 + "/" + totalLife);
                        Message newMsg = obtainMessage();
                        newMsg.arg1 = msg.arg1;
                        sendMessageDelayed(newMsg, 10);
                    }
                }
            };
            Message msg = lHandler.obtainMessage();
            msg.arg1 = curLife;
            lHandler.sendMessage(msg);
        }
    }

    /**
     * 使用完道具之后的效果实现
     */
    private void dismissItem(final View v) {
        Animation disAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.dismiss_anim);
        disAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(disAnim);
    }

    /**
     * 碰到设置在地上的道具
     * 
     * @param toolId
     * @param newLife
     * @param toolUserName
     *            抛出该道具的玩家
     */
    public void onAttack(int toolId, int newLife, String toolUserName) {
        // Ids 0 and 1 use up an active shield instead of storing newLife. Id 2 always stores it.
        // Id 3 grants a shield, with its animation shown only to the local player. Other ids leave
        // userInfo unchanged, and the bar still animates toward newLife after every branch.
        switch (toolId) {
        case 0: // 大地雷
            if (userInfo.isUnderProt()) {
                userInfo.setUnderProt(false);
                dismissItem(shieldV);// 使用完护盾，护盾慢慢的退出效果的显示
            } else {
                userInfo.setLife(newLife);
            }
            break;
        case 1://小地雷
            if (userInfo.isUnderProt()) {
                userInfo.setUnderProt(false);
                dismissItem(shieldV);
            } else
                userInfo.setLife(newLife);
            break;
        case 2:
            userInfo.setLife(newLife);
            break;
        case 3:// 护盾
            userInfo.setUnderProt(true);
            if (userInfo.getUserid() == GlobalVar.userId) {
                setShieldAnim();
            }
            break;
        }
        animUpdateLife(newLife);
        // At zero life the avatar is tinted dead_color and the shared answer timer is cancelled.
        // The game is marked stopped only when this member is the local player.
        if (newLife == 0) {
            membIcon.setColorFilter(mContext.getResources().getColor(R.color.dead_color));
            if (GlobalVar.userId == userInfo.getUserid())
                StageActivity.isGameStarted = false;
            if (StageActivity.answerTimer != null) {
                StageActivity.answerTimer.cancel();
            }
        }
    }

    /**
     * 减少能量值
     * 
     * @param engCost
     */
    public void reduceEnergy(int engCost) {
        // No lower bound is applied; the difference goes straight to setUserEnergy.
        setUserEnergy(userInfo.getEnergy() - engCost);
    }

    /**
     * 设置用户能量值
     * 
     * @param newEnergy
     */
    public void setUserEnergy(int newEnergy) {
        // Keeps one ball view per energy point. Missing balls are appended with a scale animation,
        // and extras are removed from the front. Example: 2 balls at energy 5 adds 3 (i = 3..5),
        // and 5 balls at energy 1 removes 4 from index 0.
        userInfo.setEnergy(newEnergy);
        if (newEnergy > energyBar.getChildCount()) {
            for (int i = energyBar.getChildCount() + 1; i <= newEnergy; i++) {
                View v = getEnergyIcon();
                energyBar.addView(v);
                v.startAnimation(AnimationUtils.loadAnimation(mContext,
                        R.anim.engergy_scale_anim));
            }
        } else if (newEnergy < energyBar.getChildCount()) {
            LogX.print("engBar children = " + energyBar.getChildCount()
                    + ", newEnergy = " + newEnergy);
            energyBar.removeViews(0, energyBar.getChildCount() - newEnergy);
        }
    }

    /**
     * Builds one square ball, eng_item_width on each side, with eng_item_padding on every edge.
     */
    private ImageView getEnergyIcon() {
        int width = mContext.getResources().getDimensionPixelSize(
                R.dimen.eng_item_width);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                width);
        int padding = mContext.getResources().getDimensionPixelSize(
                R.dimen.eng_item_padding);
        ImageView engV = new ImageView(mContext);
        engV.setPadding(padding, padding, padding, padding);
        engV.setLayoutParams(lp);
        engV.setImageResource(R.drawable.green_ball);
        return engV;
    }

    /**
     * target_green marks a member of the local player's team and target marks anyone else. The
     * hoop fades in over 1 s and repeats until targetUnFocus clears it.
     */
    public void targetFocus() {
        if(userInfo.getTeam() == StageActivity.teamId)
        	membHoopV.setImageResource(R.drawable.target_green);
        else
        	membHoopV.setImageResource(R.drawable.target);
        membHoopV.setVisibility(View.VISIBLE);
        Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(1000);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setRepeatCount(Animation.INFINITE);
        membHoopV.startAnimation(alphaAnim);
    }

    public void targetUnFocus() {
    	membHoopV.clearAnimation();
        if(membHoopV.getVisibility() == View.VISIBLE)
        	membHoopV.setVisibility(View.GONE);
    }

    /**
     * 发射
     */
    public void fire() {
    	Animation fireAnim;
        // Chooses the direction from userInfo's team, not from the team field set at construction.
        if(userInfo.getTeam() == 0)
        {
        	fireAnim = AnimationUtils.loadAnimation(mContext, R.anim.fire_left);
        }
        else
        {
        	fireAnim = AnimationUtils.loadAnimation(mContext, R.anim.fire_right);
        }
        membIcon.startAnimation(fireAnim);
    }

	public void showQuickProfile() {
		// Only members with a positive userid, so empty or offline slots open no profile.
		if(userInfo.getUserid()>0)
		{
			QuickProfileDialog qpd = new QuickProfileDialog(mContext);
			qpd.setUserData(userInfo);
			qpd.show();
		}
	}

	/**
	 * The icon stays visible after the animation, and isOnDouble reads that visibility as the
	 * double flag.
	 */
	public void setOnDouble() {
		doubleIconV.setVisibility(View.VISIBLE);
		Animation anim;
		if(team == 1)
			anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_small_right_anim);
		else
			anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_small_anim);
		doubleIconV.startAnimation(anim);
    }
    
    public boolean isOnDouble(){
    	return doubleIconV.getVisibility() == View.VISIBLE;
    }
}
