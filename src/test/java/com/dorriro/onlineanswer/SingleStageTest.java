/*
 * Drives single-player mode from the home screen under Robolectric and checks each screen against
 * the saved question batch in PreferencesUtil and the user record returned by me(). Static helpers
 * open the mode, read the current question back from the saved batch, decode its answer with
 * WordMixer, and tap grid keys or answer slots. Several tests first close the screen, then edit
 * the saved batch, then reopen the mode, so the new screen starts from the edited batch. Later
 * assertions only hold after the main looper has been idled past the screen's delays, which is why
 * the tests idle for set amounts of time.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.ui.MarketActivity;
import com.dorriro.onlineanswer.ui.SingleStageActivity;
import com.dorriro.onlineanswer.ui.component.MembersPopUp;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.WordMixer;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.QuestionBank;

public class SingleStageTest extends AppTestCase {
	/**
	 * Returns only once the answer row has at least one slot, which means a question has been laid
	 * out. The short idle then lets pending main-looper posts run before callers read any views.
	 */
	static SingleStageActivity single(HomeActivity home) {
		click(home, R.id.singleVEnter);
		SingleStageActivity s = next(SingleStageActivity.class);
		waitFor("a question", () -> ((ViewGroup) s.findViewById(R.id.my_answer)).getChildCount() > 0);
		idle(20);
		return s;
	}

	/** The question on screen, as the app saved its batch. */
	static JSONObject question(SingleStageActivity s) throws JSONException {
		// The sequence label carries the question's 1-based position as its only digits. Removing
		// every non-digit from the ninth question's label leaves 9, which reads entry 8 of the
		// saved JSON array.
		int n = Integer.parseInt(text(s, R.id.question_seq).replaceAll("\\D", ""));
		return new JSONArray(PreferencesUtil.getSingleQuestions()).getJSONObject(n - 1);
	}

	static String answer(SingleStageActivity s) throws JSONException {
		// The batch keeps answerVal encoded. Decoding it gives the characters the player must
		// enter, one per answer slot.
		return WordMixer.decode(question(s).getString("answerVal"));
	}

	static TextView key(SingleStageActivity s, int i) {
		GridView grid = (GridView) s.findViewById(R.id.input_grid);
		// getChildAt only reaches laid-out cells, so i must be below the grid's child count (16 in
		// these tests).
		return (TextView) grid.getChildAt(i).findViewById(SingleStageActivity.ANSWER_KEY_ID);
	}

	/** Taps the grid's keys that spell the text. */
	static void type(SingleStageActivity s, String text) {
		// For each character, scans the keys from the first until one shows exactly that
		// character. A character missing from the grid runs i past the cells, and getChildAt then
		// yields null, so the test fails with an exception instead of looping forever.
		for (char c : text.toCharArray()) {
			int i = 0;
			while (!key(s, i).getText().toString().equals(String.valueOf(c))) {
				i++;
			}
			// performClick returns true only when a click listener ran, so this also proves each
			// tapped key is wired.
			assertTrue(key(s, i).performClick());
		}
	}

	static Button slot(SingleStageActivity s, int i) {
		return (Button) ((ViewGroup) s.findViewById(R.id.my_answer)).getChildAt(i).findViewById(R.id.answer_item);
	}

	static Intent started() {
		// Takes the next started-activity intent recorded on the application. Calls made one after
		// another therefore see successive starts.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		return intent;
	}

	@Test
	public void singleModeShowsProfileAndBatch() throws Exception {
		SingleStageActivity s = single(home());
		// A fresh user shows 0 of 10 experience at level 1.
		waitFor("profile", () -> "0/10".equals(text(s, R.id.exp_val)));
		assertEquals("1", text(s, R.id.level));
		assertEquals("书童", text(s, R.id.title));
		ImageView avatar = (ImageView) s.findViewById(R.id.avatar);
		assertEquals(ImgResManager.getAvatar(me().icon), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		assertEquals("第1题", text(s, R.id.question_seq));
		JSONObject q = question(s);
		// Compares the saved entry with the question bank record of the same id, showing the batch
		// keeps the encoded value unchanged.
		assertEquals(QuestionBank.byId(q.getInt("id")).answerVal(), q.getString("answerVal"));
		assertEquals(answer(s).length(), ((ViewGroup) s.findViewById(R.id.my_answer)).getChildCount());
		assertEquals(16, ((GridView) s.findViewById(R.id.input_grid)).getChildCount());
	}

	@Test
	public void answerWithKeys() throws Exception {
		HomeActivity home = home();
		SingleStageActivity s = single(home);
		waitFor("profile", () -> "0/10".equals(text(s, R.id.exp_val)));
		String answer = answer(s);
		// Finds the first key whose character is not in the answer. Typing it followed by
		// answer.substring(1) makes only slot 0 wrong; for answer "AB" and first foreign key "X",
		// the typed text is "XB".
		int i = 0;
		while (answer.contains(key(s, i).getText())) {
			i++;
		}
		type(s, key(s, i).getText() + answer.substring(1));
		// A full but wrong answer colours the wrong slot red, and the check below confirms the
		// other slots stay uncoloured.
		waitFor("the wrong one blinks", () -> slot(s, 0).getCurrentTextColor() == Color.RED);
		if (answer.length() > 1) {
			assertNotEquals(Color.RED, slot(s, 1).getCurrentTextColor());
		}
		// Tapping a filled slot empties it, so typing the first answer character then completes
		// the right answer.
		slot(s, 0).performClick();
		assertEquals("", slot(s, 0).getText().toString());
		type(s, answer.substring(0, 1));
		assertEquals("智力+1", toast());
		waitFor("score", () -> "1/10".equals(text(s, R.id.exp_val)));
		assertEquals(1, me().score);
		waitFor("next question", () -> "第2题".equals(text(s, R.id.question_seq)));
		click(s, R.id.top_close);
		// Reopening resumes at question 2 because the saved batch records the first one as
		// answered.
		SingleStageActivity again = single(home);
		assertEquals("第2题", text(again, R.id.question_seq));
	}

	@Test
	public void rightAnswerAtTheLevelScoreLevelsUp() throws Exception {
		HomeActivity home = home();
		// Score 9 is one short of the first level's 10. One right answer makes it 10, which moves
		// the player to level 2, and the profile then reads 10 of 30.
		me().score = 9;
		SingleStageActivity s = single(home);
		waitFor("profile", () -> "9/10".equals(text(s, R.id.exp_val)));
		type(s, answer(s));
		waitFor("level up", () -> "恭喜您升级为秀才".equals(toast()));
		waitFor("new level", () -> "2".equals(text(s, R.id.level)));
		assertEquals("10/30", text(s, R.id.exp_val));
		assertEquals("秀才", text(s, R.id.title));
	}

	@Test
	public void aFailedProfileIsAskedOnce() throws Exception {
		HomeActivity home = home();
		// Only the profile request fails. After the failure toast, a further 500 ms idle still
		// shows a single failed post, so the screen does not ask again on its own.
		failWeb(RequestFactory.URL_PROFILE);
		click(home, R.id.singleVEnter);
		next(SingleStageActivity.class);
		waitFor("failure", () -> "数据请求失败，请重试".equals(toast()));
		idle(500);
		assertEquals(1, failedPosts.size());
	}

	@Test
	public void aFailedNextBatchHidesTheLoading() throws Exception {
		HomeActivity home = home();
		// Opening once saves a batch. With the screen closed, the first nine questions are marked
		// right, so the reopened screen shows the tenth and answering it finishes the batch.
		click(single(home), R.id.top_close);
		JSONArray batch = new JSONArray(PreferencesUtil.getSingleQuestions());
		for (int i = 0; i < 9; i++) {
			batch.getJSONObject(i).put("isRight", true);
		}
		PreferencesUtil.saveSingleQuestions(batch);
		SingleStageActivity s = single(home);
		waitFor("profile", () -> "0/10".equals(text(s, R.id.exp_val)));
		type(s, answer(s));
		// The batch request fails only after the answer has been typed, so the screen first tries
		// to fetch the next batch. The 2500 ms idle below reaches the point where the loading
		// dialog is up.
		failWeb(RequestFactory.URL_GET_SINGLE_QUESTIONS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("正在加载下一批问题...", shadowOf((ProgressDialog) dialog()).getMessage());
		// The dialog must close on failure before the failure toast can be checked.
		waitFor("failure", () -> !dialog().isShowing());
		assertEquals("数据请求失败，请重试", toast());
	}

	@Test
	public void skipThenNextRoundWantsTheAdClicked() throws Exception {
		HomeActivity home = home();
		SingleStageActivity s = single(home);
		String batch = PreferencesUtil.getSingleQuestions();
		// With every question still unanswered, the next round is refused and the ad hint is
		// shown. The focus view appears, and both the batch and the day's round count stay as they
		// were.
		click(s, R.id.skip);
		waitFor("next question", () -> "第2题".equals(text(s, R.id.question_seq)));
		click(s, R.id.nextRound);
		assertEquals("超过3题未回答，请点击广告后再进入下一轮", toast());
		idle(20);
		assertEquals(View.VISIBLE, s.findViewById(R.id.focus).getVisibility());
		assertEquals(batch, PreferencesUtil.getSingleQuestions());
		assertEquals(0, PreferencesUtil.getTodaySingleRndCnt());
	}

	/** Reopens single mode with the saved batch's first eight questions answered. */
	static SingleStageActivity eightAnswered(HomeActivity home, SingleStageActivity s) throws JSONException {
		// Closes the screen before rewriting the batch, so the reopened screen reads the edited
		// batch. That screen lands on question 9, the first entry without isRight.
		click(s, R.id.top_close);
		JSONArray batch = new JSONArray(PreferencesUtil.getSingleQuestions());
		for (int i = 0; i < 8; i++) {
			batch.getJSONObject(i).put("isRight", true);
		}
		PreferencesUtil.saveSingleQuestions(batch);
		SingleStageActivity again = single(home);
		assertEquals("第9题", text(again, R.id.question_seq));
		return again;
	}

	@Test
	public void skipWrapsAndTheLastAnswerLoadsTheNextBatch() throws Exception {
		HomeActivity home = home();
		SingleStageActivity s = eightAnswered(home, single(home));
		// Skipping from question 9 goes to 10, and skipping from 10 wraps back to 9, the first
		// unanswered question, not question 1.
		click(s, R.id.skip);
		waitFor("last question", () -> "第10题".equals(text(s, R.id.question_seq)));
		click(s, R.id.skip);
		waitFor("wrap to the unanswered", () -> "第9题".equals(text(s, R.id.question_seq)));
		type(s, answer(s));
		// A 2600 ms idle lets the delay after a right answer pass, so question 10 is on screen
		// before typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertEquals("第10题", text(s, R.id.question_seq));
		type(s, answer(s));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("正在加载下一批问题...", shadowOf((ProgressDialog) dialog()).getMessage());
		waitFor("new batch", () -> "第1题".equals(text(s, R.id.question_seq)));
		// The fresh batch carries no isRight flags. Finishing a batch by answering leaves the
		// day's round count at 0, while the two right answers score 2.
		assertFalse(PreferencesUtil.getSingleQuestions().contains("isRight"));
		assertFalse(dialog().isShowing());
		assertEquals(0, PreferencesUtil.getTodaySingleRndCnt());
		waitFor("scores", () -> me().score == 2);
	}

	@Test
	public void nextRoundWithFewUnansweredAtMostTenADay() throws Exception {
		HomeActivity home = home();
		SingleStageActivity s = eightAnswered(home, single(home));
		String batch = PreferencesUtil.getSingleQuestions();
		// With only two questions unanswered, the next round is allowed. It loads a new batch and
		// counts one round for the day.
		click(s, R.id.nextRound);
		waitFor("new batch", () -> "第1题".equals(text(s, R.id.question_seq)));
		assertNotEquals(batch, PreferencesUtil.getSingleQuestions());
		assertEquals(1, PreferencesUtil.getTodaySingleRndCnt());

		// Raises the day's count to 10, the daily limit the refusal toast names.
		for (int i = 1; i < 10; i++) {
			PreferencesUtil.increaseDaySingleRndCnt();
		}
		// Passing s makes the helper close that screen and return a reopened one with eight
		// answered.
		SingleStageActivity tenth = eightAnswered(home, s);
		String saved = PreferencesUtil.getSingleQuestions();
		click(tenth, R.id.nextRound);
		assertEquals("您太棒了，今天单人模式下已过10轮。去试试 在线对战吧。", toast());
		idle(200);
		assertEquals(saved, PreferencesUtil.getSingleQuestions());
		assertEquals(10, PreferencesUtil.getTodaySingleRndCnt());

		// Rewrites the stored "dayrnd" entry as an earlier day with count 10. The count only
		// applies to today, so the next round goes ahead and the count restarts at 1.
		RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesUtil.LOGIN_INFO, 0).edit()
				.putString("dayrnd", "2000-01-01:10").commit();
		click(tenth, R.id.nextRound);
		waitFor("new batch", () -> !saved.equals(PreferencesUtil.getSingleQuestions()));
		assertEquals(1, PreferencesUtil.getTodaySingleRndCnt());
	}

	@Test
	public void helpToolFillsTheAnswer() throws Exception {
		SingleStageActivity s = single(home());
		// The user starts with three help tools.
		waitFor("tools", () -> "X3".equals(text(s, R.id.help_tool_num_tip)));
		String answer = answer(s);
		click(s, R.id.help_tool);
		waitFor("answer", () -> "智力+1".equals(toast()));
		// The tool fills the whole answer, checked here through the last slot. It lowers the shown
		// count and the user's stored tool count by one and scores the answer.
		assertEquals(answer.substring(answer.length() - 1), slot(s, answer.length() - 1).getText().toString());
		assertEquals("X2", text(s, R.id.help_tool_num_tip));
		waitFor("tool used", () -> me().tools.get("锦囊妙计") == 2 && me().score == 1);
	}

	@Test
	public void withoutHelpToolTheDialogLeadsToCoinsOrMarket() throws Exception {
		HomeActivity home = home();
		me().tools.put("锦囊妙计", 1);
		SingleStageActivity s = single(home);
		waitFor("tools", () -> "X1".equals(text(s, R.id.help_tool_num_tip)));
		click(s, R.id.help_tool);
		waitFor("tool used", () -> me().tools.get("锦囊妙计") == 0);
		assertEquals("X0", text(s, R.id.help_tool_num_tip));
		// With no tool left, the tap opens a dialog instead of filling anything. Its button1
		// starts WXEntryActivity and its button3 starts MarketActivity, while the tool count stays
		// 0.
		click(s, R.id.help_tool);
		assertEquals("尚无该道具，您需要赚取金币后去商店购买。", said());
		dialog().findViewById(R.id.button1).performClick();
		assertEquals(WXEntryActivity.class.getName(), started().getComponent().getClassName());
		click(s, R.id.help_tool);
		dialog().findViewById(R.id.button3).performClick();
		assertEquals(MarketActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(0, me().tools.get("锦囊妙计").intValue());
	}

	static void sos(SingleStageActivity s, int item) {
		click(s, R.id.sos);
		// The dialog's options list is the first child of its custom panel, and the list item is
		// clicked by position.
		ListView items = (ListView) ((ViewGroup) dialog().findViewById(R.id.customPanel)).getChildAt(0);
		assertTrue(items.performItemClick(null, item, 0));
	}

	@Test
	public void sosWaysAndVoiceReachTheStandIns() throws Exception {
		SingleStageActivity s = single(home());
		// Option 0 starts WXEntryActivity for result with REQUEST_SOS. The intent carries the
		// calling class and the path of a screenshot file that is already written and not empty.
		sos(s, 0);
		ShadowActivity.IntentForResult wx = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(WXEntryActivity.class.getName(), wx.intent.getComponent().getClassName());
		assertEquals(SingleStageActivity.REQUEST_SOS, wx.requestCode);
		assertEquals(SingleStageActivity.class.getName(), wx.intent.getStringExtra("from"));
		assertTrue(new File(wx.intent.getStringExtra("filePath")).length() > 0);
		sos(s, 1);
		// Option 1 with no saved Weibo token fails at sign-in.
		waitFor("weibo sign-in", () -> "微博授权服务不可用".equals(toast()));
		View voice = s.findViewById(R.id.voice);
		// Pressing the voice view shows the speech text at once. The recognizer then posts an
		// error, whose plain description becomes the toast, and releasing the view hides the text
		// again.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, s.findViewById(R.id.speech_text).getVisibility());
		waitFor("recognizer", () -> "语音服务不可用".equals(toast()));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor("speech text hidden", () -> s.findViewById(R.id.speech_text).getVisibility() == View.GONE);
	}

	@Test
	public void weiboWithASavedTokenUploadsTheScreenshot() throws Exception {
		SingleStageActivity s = single(home());
		// A saved token and expiry in the "weibo_token" preferences skip sign-in, so option 1 goes
		// straight to uploading behind a progress dialog. The upload fails, and the dialog closes.
		s.getSharedPreferences("weibo_token", 0).edit().putString("token", "t").putString("expire", "3600").commit();
		sos(s, 1);
		idle(0);
		assertEquals("正在发送求助到新浪微博...", shadowOf((ProgressDialog) dialog()).getMessage());
		waitFor("upload", () -> "发送失败，请稍后重试！".equals(toast()));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void challengeAMemberFromThePopup() throws Exception {
		SingleStageActivity s = single(home());
		// lastChanTime is a static field and survives from one test to the next in the same JVM.
		// Clearing it keeps an earlier challenge from throttling this one.
		Field last = MembersPopUp.class.getDeclaredField("lastChanTime");
		last.setAccessible(true);
		last.set(null, 0L); // as in a new app process
		Peer rival = new Peer("对手");
		try {
			rival.user.score = 100001; // first and second in the list
			me().score = 100000;
			click(s, R.id.members);
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ListView list = (ListView) pop.getContentView().findViewById(R.id.memb_list);
			waitFor("members", () -> list.getVisibility() == View.VISIBLE);
			// The player's own row, at position 1, is drawn in the golden colour, while the
			// rival's row is white.
			TextView mine = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.username);
			assertEquals("新玩家", mine.getText());
			assertEquals(s.getResources().getColor(R.color.golden), mine.getCurrentTextColor());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("对手", ((TextView) row.findViewById(R.id.username)).getText());
			assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.username)).getCurrentTextColor());
			// Tapping fight closes the popup and sends a challenge carrying the player's userid. A
			// deny feedback from the rival then produces the refusal toast.
			row.findViewById(R.id.fight).performClick();
			assertEquals("已向对手发出挑战，请稍等对方回应", toast());
			assertFalse(pop.isShowing());
			assertEquals(me().userid, rival.await("challenge").getInt("userid"));
			rival.send("chafeedback", "result", "deny", "chaUid", me().userid);
			waitFor("answer", () -> "对方拒绝了您的挑战".equals(toast()));

			click(s, R.id.members);
			PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ListView list2 = (ListView) again.getContentView().findViewById(R.id.memb_list);
			waitFor("members", () -> list2.getVisibility() == View.VISIBLE);
			// A second challenge right after the first is refused as too frequent, and the popup
			// stays open.
			list2.getAdapter().getView(0, null, list2).findViewById(R.id.fight).performClick();
			assertEquals("挑战过于频繁，请稍后再试", toast());
			assertTrue(again.isShowing());
		} finally {
			rival.user.score = 0;
			me().score = 0;
		}
	}

	@Test
	public void presenceAndEnterHallTipsOfferAChallenge() throws Exception {
		SingleStageActivity s = single(home());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46)); // the phone is up past the tips' gap
		Peer rival = new Peer("对手");
		// The rival's arrival shows a presence tip and makes the challenge button visible.
		waitFor("presence tip", () -> "对手进入了游戏大厅".equals(text(s, R.id.main_info)));
		assertEquals(View.VISIBLE, s.findViewById(R.id.challege).getVisibility());
		click(s, R.id.challege);
		assertEquals("已向对手发出挑战", toast());
		assertEquals(me().userid, rival.await("challenge").getInt("userid"));

		// The room-size message and the incoming challenge arrive within the tips' gap. The first
		// tip stays on screen, and the challenge opens a question dialog whose button2 sends a
		// deny feedback.
		rival.send("enterhall", "roomsize", 2);
		rival.send("challenge", "targetuid", me().userid, "nickname", "对手");
		waitFor("challenge", () -> "对手向你发起了挑战，是否应战?".equals(said()));
		assertEquals("对手进入了游戏大厅", text(s, R.id.main_info));
		dialog().findViewById(R.id.button2).performClick();
		assertEquals("deny", rival.await("chafeedback").getString("result"));

		// Only after another gap has passed does a new room-size message replace the tip with the
		// hall tip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
		rival.send("enterhall", "roomsize", 2);
		waitFor("hall tip", () -> "对手进入了1V1大厅".equals(text(s, R.id.main_info)));
		assertEquals(View.VISIBLE, s.findViewById(R.id.challege).getVisibility());
	}
}
