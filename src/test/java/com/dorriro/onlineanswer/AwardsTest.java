/*
 * Drives the prize quiz end to end under Robolectric: from the home screen into the lobby, through
 * the ticket offer and the timed ten-question stage, to the winners list where prizes are claimed
 * and shared. The helpers build on each other in order, lobby(), opened(), stage(), paidStage()
 * and started(), and each one waits for the screen state the next step needs. opened() swaps the
 * stage's mTimer for a LooperTimer, so the 600-second clock only advances when a test idles the
 * main looper. play() and post() call the server's .do endpoints directly, to seed other players'
 * results and to read back stored scores.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.ui.AwardsGameActivity;
import com.dorriro.onlineanswer.ui.AwardsInstructionsActivity;
import com.dorriro.onlineanswer.ui.AwardsResultActivity;
import com.dorriro.onlineanswer.ui.AwardsStageActivity;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.QuestionBank;
import standin.Users;
import standin.WebStandIn;

public class AwardsTest extends AppTestCase {
	/**
	 * Controller of the stage opened by opened(), kept so closeStage can take it through pause,
	 * stop and destroy after each test; it stays null when no stage was opened.
	 */
	ActivityController<AwardsStageActivity> stageCtl;

	/** The quiz clock's task on the main looper's clock, so that idleFor moves it. */
	static class LooperTimer extends Timer {
		boolean cancelled;

		/**
		 * Posts the task to the main looper instead of a timer thread: first after delay ms, then
		 * again every period ms while cancelled stays false. For example, schedule(t, 0, 100) runs
		 * t at 0, 100 and 200 ms of looper time under idleFor(300 ms).
		 */
		public void schedule(final TimerTask task, long delay, final long period) {
			final Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				public void run() {
					// Checked before each run, so after cancel() the chain stops at its next tick
					// instead of posting itself again.
					if (!cancelled) {
						task.run();
						h.postDelayed(this, period);
					}
				}
			}, delay);
		}

		public void cancel() {
			cancelled = true;
			super.cancel();
		}
	}

	@After
	public void closeStage() throws Exception {
		if (stageCtl != null) {
			// Runs the remaining lifecycle steps so the stage's own teardown happens before the
			// next test starts.
			stageCtl.pause().stop().destroy();
		}
	}

	static AwardsGameActivity lobby() {
		click(home(), R.id.awards_game);
		return next(AwardsGameActivity.class);
	}

	AwardsStageActivity opened(AwardsGameActivity lobby) throws Exception {
		click(lobby, R.id.start_game);
		// The intent comes from the lobby's start request and is replayed through buildActivity,
		// so the stage gets the same extras the lobby set.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AwardsStageActivity.class.getName(), intent.getComponent().getClassName());
		stageCtl = Robolectric.buildActivity(AwardsStageActivity.class, intent).setup();
		AwardsStageActivity s = stageCtl.get();
		// Replaced right after setup and before the quiz starts, so the clock the stage schedules
		// later goes through the LooperTimer.
		field("mTimer").set(s, new LooperTimer());
		return s;
	}

	AwardsStageActivity stage(AwardsGameActivity lobby) throws Exception {
		AwardsStageActivity s = opened(lobby);
		// A filled nickname view is what marks the profile as loaded.
		waitFor("profile", () -> text(s, R.id.nickname).length() > 0);
		return s;
	}

	/** The quiz screen of a new user who bought a ticket, its questions loaded. */
	AwardsStageActivity paidStage(AwardsGameActivity lobby) throws Exception {
		AwardsStageActivity s = stage(lobby);
		// A fresh user is offered the 20-coin ticket; button1 accepts it, and a visible go button
		// means the questions arrived.
		waitFor("ticket offer", () -> said().contains("需要花费20金币"));
		press(R.id.button1);
		waitFor("questions", () -> s.findViewById(R.id.go).getVisibility() == View.VISIBLE);
		return s;
	}

	AwardsStageActivity started(AwardsGameActivity lobby) throws Exception {
		AwardsStageActivity s = paidStage(lobby);
		click(s, R.id.go);
		// isGameStarted is read straight off the activity; it only turns true once the start
		// request succeeds, as the failed-start test shows.
		waitFor("start", () -> s.isGameStarted);
		return s;
	}

	static Field field(String name) throws Exception {
		Field f = AwardsStageActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Clicks the answer keys that spell the current question's answer. */
	static void answer(AwardsStageActivity s) throws Exception {
		// Reads the private questionId by reflection and looks the answer up in QuestionBank.
		String a = QuestionBank.byId(field("questionId").getInt(s)).answer;
		GridView grid = (GridView) s.findViewById(R.id.input_grid);
		// For each character it scans every grid cell and keeps the last key whose label equals
		// that character, then clicks it.
		for (char c : a.toCharArray()) {
			View key = null;
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Each grid cell is a ViewGroup whose first child is the labelled key.
				View k = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
				key = String.valueOf(c).equals(((TextView) k).getText().toString()) ? k : key;
			}
			assertTrue(key.performClick());
		}
	}

	static int other() {
		// Registers a new player under a random UUID on each call, so separate calls never share a
		// userid.
		return Users.login(UUID.randomUUID().toString(), "玩家").userid;
	}

	/** A player's result in the current round, made through the web stand-in. */
	static int play(int id, int right, int ms) throws Exception {
		// Ticket, start and end go in this order; end records rightnum answers and timecost in
		// milliseconds, so play(id, 10, 200000) means ten right in 200.0 seconds.
		post("/user/buyTicket", "cost=20&userid=" + id);
		post("/awardsques/start", "userid=" + id);
		post("/awardsques/end", "userid=" + id + "&rightnum=" + right + "&timecost=" + ms);
		return id;
	}

	static String row(ListView list, int i) {
		// Renders a fresh row view on each call rather than reading the list's children, so the
		// result reflects the adapter's data at that moment.
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.rank) + " " + text(v, R.id.awards) + " " + text(v, R.id.mobile) + " " + text(v, R.id.timecost);
	}

	AwardsResultActivity winners(AwardsGameActivity lobby, int count) {
		click(lobby, R.id.winner_list);
		AwardsResultActivity r = next(AwardsResultActivity.class);
		ListView list = (ListView) r.findViewById(R.id.rank_list);
		// The list loads asynchronously; count is the number of ranked players expected, for
		// example 51 when fifty others and this user played.
		waitFor("winners", () -> list.getAdapter().getCount() == count);
		return r;
	}

	static ViewGroup panel() {
		return (ViewGroup) dialog().findViewById(R.id.customPanel);
	}

	static void claim(AwardsResultActivity r, String mobile) {
		click(r, R.id.get);
		((EditText) panel().getChildAt(0)).setText(mobile);
		press(R.id.button1);
	}

	static JSONObject post(String path, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/AnswerWebServer" + path + ".do")
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(params.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void lobbyOpensInstructionsWinnersAndQuiz() throws Exception {
		AwardsGameActivity lobby = lobby();
		click(lobby, R.id.instructions);
		AwardsInstructionsActivity rules = next(AwardsInstructionsActivity.class);
		TextView content = (TextView) rules.findViewById(R.id.content);
		// The rules text must show real line breaks, with no literal <br/> tags left in it.
		assertTrue(content.getText().toString().contains("第1名：100元话费\n"));
		assertFalse(content.getText().toString().contains("<br/>"));
		click(rules, R.id.top_close);
		assertTrue(rules.isFinishing());
		click(lobby, R.id.winner_list);
		// Asking for my score before ever playing gives the no-history toast.
		click(next(AwardsResultActivity.class), R.id.myScore);
		waitFor("no history", () -> "您尚未参加任何一次有奖答题，下一轮争取哦！".equals(toast()));
		stage(lobby);
		click(lobby, R.id.top_close);
		assertTrue(lobby.isFinishing());
	}

	@Test
	public void newUserBuysTicketAndGetsQuestions() throws Exception {
		AwardsStageActivity s = paidStage(lobby());
		assertEquals("恭喜您已进入有奖答题，准备开始吧！", toast());
		// A new user's 100 coins drop by the 20-coin ticket to 80.
		assertEquals(80, me().coins);
		assertEquals("共10题", text(s, R.id.totalCount));
	}

	@Test
	public void quizAnsweredWithKeysSkipAndHelpToTheEnd() throws Exception {
		AwardsStageActivity s = started(lobby());
		assertEquals("第1题", text(s, R.id.question_seq));
		// The clock counts down from 600 seconds with decimals, so it reads 599.x soon after the
		// start.
		waitFor("clock", () -> text(s, R.id.timer).startsWith("599."));
		// Skipping moves on to question 2 without lowering the remaining count, which only falls
		// to 9 after a right answer.
		click(s, R.id.skip);
		waitFor("second question", () -> text(s, R.id.question_seq).equals("第2题"));
		answer(s);
		waitFor("right answer", () -> text(s, R.id.leftCount).equals("剩余9题"));
		idle(100);
		// The help tool counts as a solved question: remaining goes from 9 to 8 and the stock of
		// that tool drops by one, to 2.
		click(s, R.id.help_tool);
		waitFor("help", () -> text(s, R.id.leftCount).equals("剩余8题"));
		assertEquals(2, (int) me().tools.get("锦囊妙计"));
		// Eight more answers bring the total right to 10: one typed answer, one help and these
		// eight, with the skip not counted.
		for (int i = 0; i < 8; i++) {
			answer(s);
			idle(300);
		}
		assertTrue(said().startsWith("您本次回答正确10道题"));
		waitFor("result sent", () -> "成绩已提交！".equals(toast()));
		press(R.id.button1);
		assertTrue(s.isFinishing());
		// The first entry in the server's myScore reply must carry the same 10 right answers the
		// dialog showed.
		JSONObject mine = post("/awardsques/myScore", "userid=" + me().userid).getJSONArray("data").getJSONObject(0);
		assertEquals(10, mine.getInt("rightNum"));
	}

	@Test
	public void entryShortOfCoinsOrFreeForTopScorers() throws Exception {
		AwardsGameActivity lobby = lobby();
		// With 5 coins the 20-coin ticket leaves the user 15 short, which the toast states before
		// the stage closes and the coin-earning screen opens.
		me().coins = 5;
		AwardsStageActivity s = stage(lobby);
		waitFor("ticket offer", () -> said().contains("需要花费20金币"));
		press(R.id.button1);
		assertEquals("还差15枚金币，先赚点再去参与吧", toast());
		assertTrue(s.isFinishing());
		Intent earn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), earn.getComponent().getClassName());
		// Once score is set to 1, the same user gets the questions without being charged, so the
		// coins stay at 5.
		me().score = 1;
		AwardsStageActivity free = stage(lobby);
		waitFor("questions", () -> free.findViewById(R.id.go).getVisibility() == View.VISIBLE);
		assertEquals(5, me().coins);
	}

	@Test
	public void leavingIsConfirmedAndGivesUpTheRound() throws Exception {
		AwardsGameActivity lobby = lobby();
		AwardsStageActivity s = started(lobby);
		click(s, R.id.top_close);
		assertTrue(said().contains("退出视为放弃"));
		// button2 dismisses the leave prompt and the quiz goes on; button1 then confirms and
		// closes the stage.
		press(R.id.button2);
		assertFalse(s.isFinishing());
		click(s, R.id.top_close);
		press(R.id.button1);
		assertTrue(s.isFinishing());
		stageCtl.pause().stop().destroy();
		// Idling past 600 seconds after destroy shows no time-up dialog, because the cancelled
		// clock no longer runs its task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
		assertEquals("", said());
		stage(lobby);
		// Leaving counts as having played, so a second entry in the same round gets the server's
		// already-played message.
		waitFor("server's message", () -> said().equals("您已参加过本期有奖答题，请等待下一期"));
		press(R.id.button1);
		assertTrue(stageCtl.get().isFinishing());
	}

	@Test
	public void timeUpEndsTheQuizAfter600Seconds() throws Exception {
		AwardsStageActivity s = started(lobby());
		answer(s);
		waitFor("right answer", () -> text(s, R.id.leftCount).equals("剩余9题"));
		// 601 seconds of looper time passes the 600-second limit, so the quiz ends with the one
		// answer given and a cost of 600.0 seconds, which the server stores as 600000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
		assertEquals("您本次回答正确1道题，耗时600.0秒", said());
		waitFor("result sent", () -> "成绩已提交！".equals(toast()));
		assertTrue(ShadowToast.showedToast("时间到，比赛结束"));
		JSONObject mine = post("/awardsques/myScore", "userid=" + me().userid).getJSONArray("data").getJSONObject(0);
		assertEquals(600000, mine.getInt("ctimecost"));
	}

	@Test
	public void failedProfileIsAskedOnceAndTheTicketOfferThenLeaves() throws Exception {
		AwardsGameActivity lobby = lobby();
		// Profile requests fail from here on, yet the ticket is still offered, and the failed
		// profile post is made only once even after a further wait.
		failWeb(RequestFactory.URL_PROFILE);
		AwardsStageActivity s = opened(lobby);
		waitFor("ticket offer", () -> said().contains("需要花费20金币"));
		waitFor("profile failure", () -> failedPosts.size() > 0);
		idle(500);
		assertEquals(1, failedPosts.size());
		press(R.id.button1);
		assertEquals("数据请求失败，请重试", toast());
		assertTrue(s.isFinishing());
		// Accepting the offer without a profile ends in an error toast and closes the stage, with
		// the 100 coins untouched.
		assertEquals(100, me().coins);
	}

	@Test
	public void failedStartCanBeTriedAgainAndAFailedResultIsSentOnce() throws Exception {
		AwardsStageActivity s = paidStage(lobby());
		// Both start and end fail at first; the go button coming back means the start can be tried
		// again.
		failWeb(RequestFactory.URL_START, RequestFactory.URL_END);
		click(s, R.id.go);
		waitFor("go again", () -> s.findViewById(R.id.go).getVisibility() == View.VISIBLE);
		assertFalse(s.isGameStarted);
		// Now only end fails, so the second start succeeds; the two failed posts counted at the
		// end are that one start and a single end, sent once after time runs out.
		failWeb(RequestFactory.URL_END);
		click(s, R.id.go);
		waitFor("start", () -> s.isGameStarted);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
		waitFor("result failure", () -> "成绩提交失败！".equals(toast()));
		idle(500);
		assertEquals(2, failedPosts.size());
	}

	@Test
	public void helpToolAtMostThreeTimes() throws Exception {
		AwardsGameActivity lobby = lobby();
		// Five help tools are on hand, so the three-use cap, not the stock, is what stops the
		// fourth use.
		me().tools.put("锦囊妙计", 5);
		AwardsStageActivity s = paidStage(lobby);
		click(s, R.id.go);
		waitFor("start", () -> s.isGameStarted);
		for (int left = 9; left >= 7; left--) {
			click(s, R.id.help_tool);
			String l = "剩余" + left + "题";
			waitFor(l, () -> text(s, R.id.leftCount).equals(l));
		}
		click(s, R.id.help_tool);
		assertEquals("有奖答题妙计锦囊现用三次，无法继续使用", toast());
		// After the refused fourth use, remaining stays at 7 and the stock is 5 − 3 = 2.
		idle(1000);
		assertEquals("剩余7题", text(s, R.id.leftCount));
		assertEquals(2, (int) me().tools.get("锦囊妙计"));
	}

	@Test
	public void winnersListClaimHistoryAndShare() throws Exception {
		// A new round, so only results played in this test appear in the list.
		WebStandIn.newAwardsRound();
		AwardsGameActivity lobby = lobby();
		// The other player has 10 right in 200 s and claims with a number; this user has 9 right
		// in 100 s and ranks second, since right answers count before time.
		post("/awardsques/submitMobile", "mobile=13812345678&userid=" + play(other(), 10, 200000));
		play(me().userid, 9, 100000);
		AwardsResultActivity r = winners(lobby, 2);
		ListView list = (ListView) r.findViewById(R.id.rank_list);
		// A claimed number shows its first three and last four digits with stars between; an
		// unclaimed row shows the not-claimed text instead.
		assertEquals("第1名 100元 138***5678 200.0秒", row(list, 0));
		assertEquals("第2名 50元 未领取 100.0秒", row(list, 1));
		assertEquals("恭喜您获得了50元话费", text(r, R.id.my_result));
		claim(r, "");
		assertEquals("手机号码不能为空", toast());
		claim(r, "13900001111");
		waitFor("claim", () -> row(list, 1).contains("139***1111"));
		assertEquals("提交成功, 工作人员会在稍后联系您充值。", toast());
		Field array = AwardsResultActivity.class.getDeclaredField("array");
		array.setAccessible(true);
		((JSONArray) array.get(r)).getJSONObject(1).put("mobile", "139");
		assertEquals("第2名 50元 139 100.0秒", row(list, 1));
		click(r, R.id.myScore);
		waitFor("history", () -> dialog().isShowing() && text(dialog().getWindow().getDecorView(), R.id.alertTitle).equals("您的历届成绩"));
		ListView history = (ListView) panel().getChildAt(0);
		// Each history entry ends with the round, the right count and the time, for example 9
		// right in 100.0 s.
		assertTrue(history.getAdapter().getItem(0).toString().endsWith("期   答对9题     耗时100.0秒"));
		click(r, R.id.share);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Sharing goes through a chooser whose wrapped intent carries text naming the prize won.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("获得50元话费奖励"));
	}

	@Test
	public void prizesGoByRankAndEndAtTheFiftieth() throws Exception {
		WebStandIn.newAwardsRound();
		AwardsGameActivity lobby = lobby();
		// Fifty players with 10 right each, at 1000 to 1049 ms, take ranks 1 to 50 by time; this
		// user's 0 right puts it at 51.
		for (int i = 0; i < 50; i++) {
			play(other(), 10, 1000 + i);
		}
		play(me().userid, 0, 600000);
		AwardsResultActivity r = winners(lobby, 51);
		ListView list = (ListView) r.findViewById(R.id.rank_list);
		// Row indexes start at 0, so index 0 is rank 1. Rank 1 gets 100, ranks 2 to 5 get 50,
		// ranks 6 to 10 get 20, ranks 11 to 20 get 10, ranks 21 to 50 get tools, and rank 51 has
		// an empty prize column.
		int[] ranks = { 0, 1, 4, 5, 9, 10, 19, 20, 49, 50 };
		String[] prizes = { "100元", "50元", "50元", "20元", "20元", "10元", "10元", "道具", "道具", "" };
		for (int i = 0; i < ranks.length; i++) {
			assertTrue(row(list, ranks[i]).startsWith("第" + (ranks[i] + 1) + "名 " + prizes[i] + " "));
		}
		assertTrue(row(list, 50).endsWith(" 0题"));
		assertEquals("真遗憾, 您未获奖", text(r, R.id.my_result));
		// With no prize won, the claim button is hidden.
		assertEquals(View.GONE, r.findViewById(R.id.get).getVisibility());
	}
}
