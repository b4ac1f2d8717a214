package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorriro.onlineanswer.db.DBHelper;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.Users;

/**
 * Runs the app as a new user against the stand-in servers: the main looper is idled while the
 * servers' answers arrive on loopj's and MINA's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@BeforeClass
	public static void startServers() {
		System.setProperty("standin.botWaitMs", "300");
		System.setProperty("standin.botAnswerMs", "400");
		System.setProperty("standin.questionCount", "3");
		System.setProperty("standin.pauseMs", "200");
		System.setProperty("standin.timeoutMs", "2000");
		StandIns.start();
	}

	@After
	public void closeApp() throws Exception {
		ProtocalManager.getInstance().close();
		ProtocalManager.getInstance().sc = null;
		GlobalVar.userId = 0;
		GlobalVar.currentActivity = null;
		GlobalVar.activityList.clear();
		// the database helper outlives a test's application
		Field db = DBHelper.class.getDeclaredField("mInstance");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Idles the main looper while real time passes until the condition holds (at most 15 s). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(20);
		}
	}

	protected static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the app started last, which must be of the given class. */
	protected static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	/** A registered new user on the home screen, logged in to the web and the game server. */
	protected static HomeActivity home() {
		PreferencesUtil.saveLoginInfo(UUID.randomUUID().toString(), "新玩家");
		HomeActivity home = open(HomeActivity.class);
		waitFor("login", () -> GlobalVar.userId != 0 && ProtocalManager.getInstance().sc != null
				&& home.findViewById(R.id.members).getVisibility() == View.VISIBLE);
		return home;
	}

	protected static Users.User me() {
		return Users.byId(GlobalVar.userId);
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
