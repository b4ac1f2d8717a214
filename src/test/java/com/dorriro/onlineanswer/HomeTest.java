/*
 * Tests the home screen after login: counting login days and the coin awards, the online counters,
 * tips, sound and mask, update and bulletin notices, stored packages and the lost-network dialog.
 * Each test starts with a fresh nickname saved by newUser. login() closes the previous home before
 * building a new one, so each call is a fresh login of the same stored user. closeHome also waits
 * for the closed home's work on the serial AsyncTask queue. Past logins are seeded either in the
 * app's login log through logged() or on the server's user through claim().
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import com.dorriro.onlineanswer.db.DataModel;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.AboutUsActivity;
import com.dorriro.onlineanswer.ui.BaseActivity;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.ui.OnlineAnswerApp;
import com.dorriro.onlineanswer.ui.component.AwardsDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebStandIn;

public class HomeTest extends AppTestCase {
	/**
	 * The current home's controller, null until login() runs and replaced on each call.
	 */
	ActivityController<HomeActivity> ctl;

	@Before
	public void newUser() {
		// A random UUID as login info makes each test's user a new one.
		PreferencesUtil.saveLoginInfo(UUID.randomUUID().toString(), "新玩家");
	}

	@After
	public void closeHome() {
		if (ctl != null) {
			ctl.pause().stop().destroy();
			// Cleared so that the next login's wait on GlobalVar.userId only succeeds once that
			// login has set it again.
			GlobalVar.userId = 0;
			// the closed home's unpresence runs on the serial AsyncTask queue and then closes the
			// connection: a task queued after it ends once that has happened
			boolean[] done = { false };
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... none) {
					return null;
				}

				protected void onPostExecute(Void none) {
					done[0] = true;
				}
			}.execute();
			waitFor("the closed home's unpresence", () -> done[0]);
		}
	}

	/** Logs the stored user in on a new home screen, closing the one before. */
	HomeActivity login() {
		closeHome();
		ctl = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity h = ctl.get();
		// Login counts as done when a user id is set and the members button is shown.
		waitFor("login", () -> GlobalVar.userId != 0 && h.findViewById(R.id.members).getVisibility() == View.VISIBLE);
		return h;
	}

	static boolean shown(HomeActivity h, int id) {
		return h.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AwardsDialog award() {
		// Returns the dialog only when it is a showing AwardsDialog, and null otherwise.
		return dialog() instanceof AwardsDialog && dialog().isShowing() ? (AwardsDialog) dialog() : null;
	}

	/** Claims the award shown, the server knowing the same login days as the app. */
	static void claim(int days, int coins) {
		// Adds the days from 1 to days − 1 ago as date-only strings; for days 3 that is yesterday
		// and the day before, with today being the current login.
		for (int i = 1; i < days; i++) {
			me().loginDays.add(day(i, 0).substring(0, 10));
		}
		assertTrue(award().findViewById(R.id.get).performClick());
		waitFor("claim", () -> award() == null);
		assertEquals("领取成功!", toast());
		// A new user holds 100 coins before the award.
		assertEquals(100 + coins, me().coins);
	}

	static String day(int daysAgo, int monthsAgo) {
		Calendar c = Calendar.getInstance();
		// Days are subtracted before months, so day(7, 1) is seven days back and then one month
		// further back; the time is fixed at 12:00:00, and substring(0, 10) keeps only yyyy-MM-dd.
		c.add(Calendar.DATE, -daysAgo);
		c.add(Calendar.MONTH, -monthsAgo);
		return new SimpleDateFormat("yyyy-MM-dd 12:00:00").format(c.getTime());
	}

	/** Earlier logins, oldest first, in the app's login log. */
	static void logged(String... dates) {
		for (String d : dates) {
			ContentValues cv = new ContentValues();
			cv.put("date", d);
			// Inserted through the content provider at LOGIN_LOG.CONTENT_URI.
			RuntimeEnvironment.getApplication().getContentResolver().insert(DataModel.LOGIN_LOG.CONTENT_URI, cv);
		}
	}

	@Test
	public void loginCountsDaysAndSecondLoginGivesNewcomerAward() {
		HomeActivity h = login();
		// A first login counts one day, writes one login-log row and gives no award.
		assertEquals("已登陆1天", text(h, R.id.login_day));
		assertFalse(shown(h, R.id.totalCount));
		Cursor c = h.getContentResolver().query(DataModel.LOGIN_LOG.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertNull(award());
		// A second login gives the newcomer award of 10 coins; claim(1, 10) adds no earlier days.
		login();
		assertTrue(text(award(), R.id.text).startsWith("欢迎回来，您获得新人奖励10枚金币"));
		claim(1, 10);
	}

	@Test
	public void threeDaysInARowGiveOneAward() {
		// Two earlier days plus today make three in a row, worth 15 coins; the three-day flag is
		// then set, and a further login gives no award.
		logged(day(2, 0), day(1, 0));
		login();
		assertEquals("感谢您连续3天登录，获得奖励：15枚金币，可以去商店购物啦", text(award(), R.id.text));
		claim(3, 15);
		assertTrue(PreferencesUtil.isThreedDayLoginChecked());
		login();
		assertNull(award());
	}

	@Test
	public void sevenDaysInARowCountOnlyTheirOwnMonth() {
		// The oldest date is a month earlier, so the seven in a row are the six days before today
		// plus today, worth 20 coins.
		logged(day(7, 1), day(6, 0), day(5, 0), day(4, 0), day(3, 0), day(2, 0), day(1, 0));
		login();
		assertEquals("感谢您连续7天登录，获得奖励：20枚金币，可以去商店购物啦", text(award(), R.id.text));
		claim(7, 20);
		assertTrue(PreferencesUtil.isSevenDayLoginChecked());
	}

	@Test
	public void countersTipToggleSoundAndMask() throws Exception {
		HomeActivity h = login();
		waitFor("counters", () -> text(h, R.id.totalCount).matches("在线人数：\\d+"));
		// The total follows the five-character label, and the single-player count must equal the
		// total minus the two match counts.
		int total = Integer.parseInt(text(h, R.id.totalCount).substring(5));
		assertTrue(total >= 1);
		assertEquals(total - count(h, R.id.oneVCount) - count(h, R.id.twoVCount), count(h, R.id.singleVCount));
		// Pausing and resuming shows the next tip, recorded as tip id 1.
		ctl.pause().resume();
		waitFor("tip", () -> PreferencesUtil.getLastTipId() == 1);
		assertEquals("单人模式每答对一题，智力+1。", text(h, R.id.main_info));
		// Clicking either the login-day label or the total label swaps which of the two is
		// visible.
		click(h, R.id.login_day);
		assertTrue(shown(h, R.id.totalCount) && !shown(h, R.id.login_day));
		click(h, R.id.totalCount);
		assertTrue(!shown(h, R.id.totalCount) && shown(h, R.id.login_day));
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// Releasing first means a pool can only exist later if a play creates it; with sound off,
		// play leaves it null.
		SoundManager.release();
		click(h, R.id.btn_sound);
		assertFalse(PreferencesUtil.isSoundOn());
		assertEquals(R.drawable.sound_off_selector, shadowOf(h.findViewById(R.id.btn_sound).getBackground()).getCreatedFromResId());
		SoundManager.play(R.raw.win);
		assertNull(pool.get(null));
		click(h, R.id.btn_sound);
		assertEquals(R.drawable.sound_on_selector, shadowOf(h.findViewById(R.id.btn_sound).getBackground()).getCreatedFromResId());
		SoundManager.play(R.raw.win);
		SoundManager.play(R.raw.win);
		// With sound back on, the pool exists and has played the win sound.
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.win));
		assertTrue(shown(h, R.id.home_mask) && !shown(h, R.id.main));
		click(h, R.id.close_tip);
		assertTrue(!shown(h, R.id.home_mask) && shown(h, R.id.main));
		// Closing the mask tip is remembered, so a new login shows the main view at once.
		HomeActivity again = login();
		assertTrue(!shown(again, R.id.home_mask) && shown(again, R.id.main));
	}

	static int count(HomeActivity h, int id) {
		return Integer.parseInt(text(h, id).replace("人", ""));
	}

	@Test
	public void homeinfoSplitsSingleFromTotal() {
		HomeActivity h = login();
		Message m = Message.obtain();
		// 12 online, with 3 in one-to-one and 4 in two-to-two, leaves 12 − 3 − 4 = 5 shown as
		// single players.
		m.obj = "{\"cmd\":\"homeinfo\",\"data\":{\"oneVMembCount\":3,\"twoVMembCount\":4,\"totalCount\":12}}";
		h.processServerMsg(m);
		assertEquals(Arrays.asList("3人", "4人", "5人", "在线人数：12"), Arrays.asList(text(h, R.id.oneVCount),
				text(h, R.id.twoVCount), text(h, R.id.singleVCount), text(h, R.id.totalCount)));
	}

	@Test
	public void newVersionThenNewBulletin() {
		try {
			// These static server fields are reset in finally, so later tests see no update or
			// bulletin.
			WebStandIn.newestVersion = 2;
			login();
			waitFor("update", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("新版本", shadowOf(update).getTitle().toString());
			assertEquals(WebStandIn.newestContent, shadowOf(update).getMessage().toString());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(20);
			// Accepting the update opens the download page in a browser.
			Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertTrue(browse.getDataString().endsWith("/AnswerWebServer/download.html"));
			WebStandIn.newestVersion = 0;
			WebStandIn.bulletinVersion = 3;
			login();
			waitFor("bulletin", () -> popup() != null);
			assertTrue(popup().getContentView().findViewById(R.id.pop_close_bt).performClick());
			// Closing the bulletin saves its version 3, and the popup is gone.
			assertEquals(3, PreferencesUtil.getBulletinV());
			assertNull(popup());
		} finally {
			WebStandIn.newestVersion = 0;
			WebStandIn.bulletinVersion = 0;
		}
	}

	@Test
	public void storedOlderPackageGoesAndAFailedDownloadClosesItsDialog() throws Exception {
		HomeActivity h = login();
		Application app = RuntimeEnvironment.getApplication();
		// The installed version name is set to 1.10 and an apk named for 1.9 is placed in the
		// files dir; checkUpdate must delete it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		File older = new File(app.getFilesDir(), "OnlineAnswerV1.9.apk");
		assertTrue(older.createNewFile());
		OnlineAnswerApp.checkUpdate();
		assertFalse(older.exists());
		Message check = ((BaseActivity) h).mHandler.obtainMessage(BaseActivity.MSG_CHECK_VERSION);
		check.getData().putString("url", "http://127.0.0.1:1/OnlineAnswerV1.11.apk");
		check.sendToTarget();
		idle(20);
		press(R.id.button1);
		waitFor("failed download", () -> "下载失败".equals(toast()));
		// After the failure toast, the progress dialog must be closed.
		assertFalse(h.pBar.isShowing());
	}

	static PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	@Test
	public void aboutUsAndLostNetwork() {
		HomeActivity h = login();
		click(h, R.id.btn_about_us);
		AboutUsActivity about = next(AboutUsActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = about.getComponentName();
		// The About screen is reported as the top running task, and the lost-network dialog is
		// expected on that activity.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));// the one sent on registering
		idle(20);
		// With no active network, the next connectivity broadcast brings up the dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(20);
		assertTrue(dialog().isShowing());
		assertSame(about, ((ContextWrapper) dialog().getContext()).getBaseContext());
		assertEquals("糟糕，检测到您的网络断开了，麻烦您退出重新登录吧。", text(dialog(), R.id.message));
		click(about, R.id.top_close);
		assertTrue(about.isFinishing());
	}
}
