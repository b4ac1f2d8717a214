/*
 * Drives the match screen (StageActivity) under Robolectric: entering quick 1V1 and 2V2 matches,
 * showing questions, the answer keyboard, energy tools and cards, chat and voice, the player's
 * quick profile and the result dialog. Each test first fixes the match script through
 * set("standin.…") options, such as question ids, timeouts and bot delays, and then opens the
 * stage. It then steps through it with the static helpers: quickMatch enters, question waits for a
 * sequence label, keys types, says waits for a seat's speech bubble, and result waits for the
 * result dialog. peerMatch seats a second player (Peer) that exchanges protocol commands with the
 * app, while pushQuestion feeds a "ques" line straight into the protocol handler.
 */
package com.dorriro.onlineanswer;

import static com.dorriro.onlineanswer.HallTest.awaitDialog;
import static com.dorriro.onlineanswer.HallTest.homeWithGuideSeen;
import static com.dorriro.onlineanswer.HallTest.seat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.ui.component.GameResultDialog;
import com.dorriro.onlineanswer.ui.component.QuickProfileDialog;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.Recorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.QuestionBank;

public class MatchTest extends AppTestCase {
	/** A quick 1V1 from Home, with every energy tool unlocked. */
	static StageActivity quickMatch() {
		click(homeWithGuideSeen(), R.id.oneVEnter);
		for (int i = 0; i < 12; i++) {
			PreferencesUtil.increaseToolId();
		}
		return next(StageActivity.class);
	}

	static void question(StageActivity s, int seq) {
		// The label reads 第N题, so question(s, 2) polls until question_seq shows exactly 第2题.
		waitFor("question " + seq, () -> ("第" + seq + "题").equals(text(s, R.id.question_seq)));
	}

	static void keys(StageActivity s, String chars) {
		GridView grid = (GridView) s.findViewById(R.id.input_grid);
		for (char c : chars.toCharArray()) {
			// Linear scan for the adapter position whose item is the character; the loop has no
			// bound, so every character passed in must be on the keyboard.
			int i = 0;
			while (!String.valueOf(c).equals(grid.getAdapter().getItem(i))) {
				i++;
			}
			// Builds the cell afresh from the adapter and clicks its child with id 1; performClick
			// returns false, failing the assert, when that child has no click listener.
			assertTrue(grid.getAdapter().getView(i, null, grid).findViewById(1).performClick());
		}
	}

	static Button slot(StageActivity s, int i) {
		// Slot i is the i-th answer box in my_answer, one per answer character: 孙悟空 gives three.
		return (Button) ((LinearLayout) s.findViewById(R.id.my_answer)).getChildAt(i).findViewById(R.id.answer_item);
	}

	static void says(StageActivity s, int seat, String words) {
		// Polls the bubble's text, then also checks the bubble is visible, since matching text
		// alone does not prove it is shown.
		waitFor(words, () -> words.equals(text(seat(s, seat), R.id.speech)));
		assertEquals(View.VISIBLE, seat(s, seat).findViewById(R.id.speech).getVisibility());
	}

	static void use(StageActivity s, int tool, int target) {
		// A tool is aimed in two clicks: the tool button, then the target seat's icon; in a 1V1
		// seat 0 is the player and seat 1 the opponent.
		click(s, tool);
		assertTrue(seat(s, target).membIcon.performClick());
	}

	static GameResultDialog result() {
		waitFor("the result", () -> dialog() instanceof GameResultDialog && dialog().isShowing());
		return (GameResultDialog) dialog();
	}

	/** A 1V1 against a second player, who has answered start. */
	static Peer peerMatch(StageActivity s) throws Exception {
		// Waits until the player holds seat 0, so the peer that joins next takes seat 1, where
		// says(s, 1, …) later looks.
		waitFor("seated", () -> seat(s, 0).userInfo.getUserid() == me().userid);
		Peer b = new Peer("对手");
		// Joins the same kind of room the stage asked for: the stage's intent carries mode "fast"
		// and rs 2.
		b.join(2, "fast", 0);
		// The first question only comes after the peer has received "start" and answered "ready".
		b.await("start");
		b.send("ready");
		question(s, 1);
		return b;
	}

	/** A question for the other team, reaching the app as a line from the game server. */
	static void pushQuestion(int qid, int seq, boolean mixed) throws Exception {
		QuestionBank.Question q = QuestionBank.byId(qid);
		// Builds the "ques" payload from the question bank entry; its keyboard keys come from
		// answerKeys with a fresh Random, so their order differs from run to run.
		JSONObject d = new JSONObject().put("qid", qid).put("seq", seq).put("type", q.type).put("mixed", mixed)
				.put("content", q.content).put("url", q.url).put("timeout", 20000).put("destTid", 1)
				.put("answerKeys", new JSONArray(QuestionBank.answerKeys(q, new Random()))).put("answerVal", q.answerVal());
		// Hands the JSON text to the handler's messageReceived with a null session, as if read
		// from the socket, bypassing the scripted order of questions.
		ProtocalManager.getInstance().sc.messageReceived(null, new JSONObject().put("cmd", "ques").put("data", d).toString());
	}

	/** Quits the match through the close button, which stops the countdown. */
	static void leave(StageActivity s) {
		click(s, R.id.top_close);
		// button2 is the confirm button of the quit question, the same dialog
		// chatVoiceProfileAndLeavingAMatch checks for its text.
		press(R.id.button2);
	}

	@Test
	public void theNextQuestionRestartsTheCountdown() throws Exception {
		set("standin.timeoutMs", "20000");
		StageActivity s = quickMatch();
		question(s, 1);
		pushQuestion(2, 2, false); // before the first question's 20 s are up
		question(s, 2);
		// The timer must fall from 20 to 18 in real time: reaching "18" in under 1500 ms would
		// mean a countdown left over from question 1 was still running.
		long start = System.currentTimeMillis();
		waitFor("two seconds counted", () -> "18".equals(text(s, R.id.timer_val)));
		assertTrue(System.currentTimeMillis() - start > 1500);
		leave(s);
	}

	@Test
	public void aMixedKeywordQuestionShowsACloud() throws Exception {
		set("standin.timeoutMs", "20000");
		StageActivity s = quickMatch();
		question(s, 1);
		pushQuestion(13, 2, true);
		question(s, 2);
		// The keyword view holds a Spanned text: exactly one ImageSpan covering one character, and
		// its drawable must have a nonzero width to be drawn.
		Spanned keyword = (Spanned) ((TextView) s.findViewById(R.id.first_ques)).getText();
		ImageSpan[] cloud = keyword.getSpans(0, keyword.length(), ImageSpan.class);
		assertEquals(1, keyword.getSpanEnd(cloud[0]) - keyword.getSpanStart(cloud[0]));
		assertTrue(cloud[0].getDrawable().getBounds().width() > 0);
		leave(s);
	}

	@Test
	public void aClosedStageLeavesNoMessagesBehind() {
		set("standin.botWaitMs", "60000");
		click(homeWithGuideSeen(), R.id.oneVEnter);
		// Builds the stage by hand from the started intent so the test owns its controller and can
		// drive pause, stop and destroy.
		ActivityController<StageActivity> stage = Robolectric.buildActivity(StageActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		StageActivity s = stage.get();
		// With botWaitMs 60000 the waiting label starts at (60).
		waitFor("the waiting clock", () -> text(s, R.id.waiting).contains("(60)"));
		s.onBackPressed();
		// After back and a full destroy, 1.5 s of idling must leave the label at (60): any
		// countdown message still queued would have turned it to (59) or lower.
		stage.pause().stop().destroy();
		idle(1500);
		assertTrue(text(s, R.id.waiting).contains("(60)"));
	}

	@Test
	public void quickTwoVTwoFromHome() {
		set("standin.questionCount", "1");
		click(homeWithGuideSeen(), R.id.twoVEnter);
		StageActivity s = next(StageActivity.class);
		// Seat 3 holding a user id means all four seats are filled.
		waitFor("four players", () -> seat(s, 3).userInfo.getUserid() != 0);
		int mine = 0;
		// Finds the player's seat; the team is the seat's parity, e.g. seat 2 gives team 0 and
		// seat 1 team 1.
		while (seat(s, mine).userInfo.getUserid() != me().userid) {
			mine++;
		}
		assertEquals(mine % 2, StageActivity.teamId);
		question(s, 1);
		// With questionCount 1 the result follows question 1; its team1 list then has 3 rows.
		assertEquals(3, ((ListView) result().findViewById(R.id.team1)).getAdapter().getCount());
	}

	@Test
	public void playAMatchWithKeysToolsAndCards() {
		set("standin.questionIds", "13,19,1");
		set("standin.timeoutMs", "5000");
		set("standin.botAnswerMs", "1500");
		StageActivity s = quickMatch();
		question(s, 1);
		assertEquals(me().userid, seat(s, 0).userInfo.getUserid());
		assertEquals("金箍棒", text(s, R.id.third_ques));
		assertEquals(3, ((LinearLayout) s.findViewById(R.id.my_answer)).getChildCount());
		keys(s, "孙悟空");
		says(s, 0, "孙悟空");
		// The double card can only be switched on once its tip reads 点击开启.
		waitFor("double card", () -> "点击开启".equals(text(s, R.id.double_tool_num_tip)));
		click(s, R.id.double_tool);
		assertTrue(seat(s, 0).isOnDouble());

		question(s, 2);
		assertEquals(View.VISIBLE, s.findViewById(R.id.img).getVisibility());
		assertEquals("这是哪个国家的国旗？", text(s, R.id.img_title));
		assertEquals(View.VISIBLE, s.findViewById(R.id.energy_toolbar).getVisibility());
		use(s, R.id.hammer, 1);

		question(s, 3);
		assertEquals("中国历史上唯一的女皇帝是谁？", text(s, R.id.single_question));
		click(s, R.id.help_tool);
		assertEquals("X2", text(s, R.id.help_tool_num_tip));
		says(s, 0, "武则天");
		// The hammer used on question 2 hits seat 1, whose life must fall to 70.
		waitFor("the hammer's blow", () -> seat(s, 1).userInfo.getLife() == 70);
		result();
		// Using the help card once and the double card once leaves 2 and 0, from the starting X3
		// and X1 that the market shows.
		assertEquals(2, (int) me().tools.get("锦囊妙计"));
		assertEquals(0, (int) me().tools.get("双倍护符"));
	}

	@Test
	public void energyToolsKeepTheirRules() {
		set("standin.questionIds", "1,19");
		set("standin.botAnswerMs", "1500");
		set("standin.timeoutMs", "5000");
		StageActivity s = quickMatch();
		question(s, 1);
		// With no energy yet, the hammer is refused; the correct answer 武则天 then brings energy to
		// 3.
		click(s, R.id.hammer);
		assertEquals("能量不够", toast());
		keys(s, "武则天");
		waitFor("energy", () -> seat(s, 0).userInfo.getEnergy() == 3);
		question(s, 2);
		use(s, R.id.hammer, 0);
		assertEquals("不能攻击己方", toast());
		// add_life stays selected after the refusal on seat 1, so clicking seat 0 next tries to
		// heal the player, who is at full life.
		use(s, R.id.add_life, 1);
		assertEquals("只能给己方加血", toast());
		assertTrue(seat(s, 0).membIcon.performClick());
		assertEquals("当前满血，无法使用加血药剂", toast());
		// The shield spends all 3 energy, after which lignt is refused too.
		use(s, R.id.shield_icon, 0);
		waitFor("shielded", () -> seat(s, 0).userInfo.isUnderProt());
		assertEquals(0, seat(s, 0).userInfo.getEnergy());
		click(s, R.id.lignt);
		assertEquals("能量不够", toast());
	}

	@Test
	public void answersAreCheckedAndSentAtTimeOut() {
		set("standin.questionIds", "13,19,3");
		set("standin.timeoutMs", "3000");
		StageActivity s = quickMatch();
		question(s, 1);
		keys(s, "孙孙孙");
		// Of 孙孙孙 only the first character is right: slot 2 turns red and slot 0 does not.
		waitFor("the wrong ones blink", () -> slot(s, 2).getCurrentTextColor() == Color.RED);
		assertNotEquals(Color.RED, slot(s, 0).getCurrentTextColor());
		// While red characters remain, typing more is refused.
		keys(s, "悟");
		assertEquals("请先点击删除错误文字", toast());
		says(s, 0, "孙孙孙");
		// Clicking a filled slot clears it; after clearing slots 1 and 2, 悟空 completes 孙悟空.
		assertTrue(slot(s, 1).performClick());
		assertTrue(slot(s, 2).performClick());
		keys(s, "悟空");
		says(s, 0, "孙悟空");

		question(s, 3);
		// Question 3 gets only one character; the partial answer still shows as speech once it is
		// sent.
		keys(s, "长");
		says(s, 0, "长");
	}

	@Test
	public void aRecordingStoppedAtOnceNeverStarts() {
		Recorder r = new Recorder();
		r.start(true);
		r.stop();
		idle(300);
		// start followed at once by stop must leave the recorder not recording after the queued
		// work has run.
		assertFalse(r.isRecording());
	}

	@Test
	public void chatVoiceProfileAndLeavingAMatch() throws Exception {
		set("standin.botWaitMs", "60000");
		set("standin.timeoutMs", "20000");
		StageActivity s = quickMatch();
		Peer b = peerMatch(s);
		b.send("speak", "msg", "你好");
		says(s, 1, "你好");
		click(s, R.id.chat);
		((TextView) s.findViewById(R.id.input_msg)).setText("加油");
		click(s, R.id.send);
		assertEquals("加油", b.await("speak").getString("msg"));
		says(s, 0, "加油");

		click(s, R.id.switcher);
		View record = s.findViewById(R.id.record);
		// Pressing the record button starts recording to Recorder.SDPATH/olVoice.amr; releasing it
		// after about one second sends a voice "speak".
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		File voice = new File(Recorder.SDPATH, "olVoice.amr");
		idle(100);
		Files.write(voice.toPath(), "#!AMR-WB\n".getBytes()); // what the microphone would have recorded
		idle(1000);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		JSONObject sent = b.await("speak");
		assertEquals("voice", sent.getString("type"));
		// Registers a 500 ms media entry for the file so playback finishes and the playing
		// animation is replaced afterwards.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		click(s, R.id.playRecord);
		assertTrue(s.findViewById(R.id.playRecord).getBackground() instanceof AnimationDrawable);
		waitFor("played", () -> !(s.findViewById(R.id.playRecord).getBackground() instanceof AnimationDrawable));

		// The peer echoes the sent msg back as a voice message; its data source needs media info
		// before the app plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent.getString("msg")), new ShadowMediaPlayer.MediaInfo(500, 0));
		b.send("speak", "msg", sent.getString("msg"), "type", "voice");
		waitFor("voice bubble", () -> seat(s, 1).findViewById(R.id.speech_v_layout).getVisibility() == View.VISIBLE);
		assertTrue(seat(s, 1).findViewById(R.id.voice_icon).getBackground() instanceof AnimationDrawable);
		b.send("speak", "msg", "再见");
		says(s, 1, "再见");

		// Clicking the player's own icon opens the quick profile; its medals grid loads later, so
		// the test polls for one item.
		assertTrue(seat(s, 0).membIcon.performClick());
		Dialog profile = dialog();
		assertTrue(profile instanceof QuickProfileDialog);
		assertEquals(me().nickname, text(profile, R.id.nickname));
		GridView medals = (GridView) profile.findViewById(R.id.user_achievement);
		waitFor("medals", () -> medals.getAdapter() != null && medals.getAdapter().getCount() == 1);
		profile.dismiss();

		// Leaving mid-match asks first; confirming sends "quit" with the player's id, then a
		// "gameover" with isquitover true, and finishes the stage.
		click(s, R.id.top_close);
		awaitDialog("比赛正在进行，不要扫兴嘛");
		press(dialog(), R.id.button2);
		assertEquals(me().userid, b.await("quit").getInt("userid"));
		assertTrue(b.await("gameover").getBoolean("isquitover"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void resultDialogLeavesOrPlaysAgain() {
		set("standin.questionCount", "1");
		StageActivity s = quickMatch();
		// With questionCount 1 the result comes without answering, and the toast says all
		// questions are used up.
		GameResultDialog first = result();
		assertEquals(me().nickname, text(first, R.id.name));
		assertEquals("都是大牛啊，本轮题目答完，再来一轮吧！", toast());
		// Playing again finishes this stage and starts a new one with the same mode "fast" and rs
		// 2.
		press(first, R.id.game_again);
		assertTrue(s.isFinishing());
		StageActivity again = next(StageActivity.class);
		assertEquals("fast", again.getIntent().getStringExtra("mode"));
		assertEquals(2, again.getIntent().getIntExtra("rs", 0));
		// The second result must be a new dialog, not the first one still showing.
		waitFor("the second result", () -> dialog() != first && dialog() instanceof GameResultDialog);
		press(dialog(), R.id.game_ok);
		assertTrue(again.isFinishing());
	}

	@Test
	public void gameOverDataIsShown() throws Exception {
		set("standin.botWaitMs", "60000");
		set("standin.timeoutMs", "20000");
		set("standin.questionIds", "1,19");
		StageActivity s = quickMatch();
		// Starting from score 9, the result's 智力+14 brings it to 23, shown as 23/30 at Lv2 with
		// the new title 秀才.
		me().score = 9;
		Peer b = peerMatch(s);
		waitFor("double card", () -> "点击开启".equals(text(s, R.id.double_tool_num_tip)));
		click(s, R.id.double_tool);
		keys(s, "武则天");
		says(s, 0, "武则天");
		// The peer's quit ends the match at once; the peer's row shows 智力+0.
		b.send("quit");
		GameResultDialog d = result();
		assertEquals("对手被您的高智商吓跑啦!", toast());
		assertEquals("答对1题", text(d, R.id.answer));
		assertEquals("智力+14", text(d, R.id.score));
		assertEquals("Lv2", text(d, R.id.level));
		assertEquals("秀才", text(d, R.id.new_title));
		assertEquals(View.VISIBLE, d.findViewById(R.id.congratulations_ly).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.double_icon).getVisibility());
		waitFor("score counted up", () -> "23/30".equals(text(d, R.id.exp_val)));
		ListView others = (ListView) d.findViewById(R.id.team1);
		View peerRow = others.getAdapter().getView(0, null, others);
		assertEquals("对手", text(peerRow, R.id.nickname));
		assertEquals("智力+0", text(peerRow, R.id.addscore));
		ListView tasks = (ListView) d.findViewById(R.id.user_achievement);
		// Two task rows are listed, and the achievement alert shows the medal 初战告捷.
		assertEquals(2, tasks.getAdapter().getCount());
		assertEquals("初战告捷", text(d, R.id.medal_name));
		assertEquals(View.VISIBLE, d.findViewById(R.id.achivement_alert).getVisibility());
	}
}
