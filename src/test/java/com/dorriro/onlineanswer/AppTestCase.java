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
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorriro.onlineanswer.db.DBHelper;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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

	static final List<Peer> peers = new ArrayList<Peer>();
	static final Map<String, String> saved = new HashMap<String, String>();
	/** The posts that failWeb made fail. */
	static final List<String> failedPosts = Collections.synchronizedList(new ArrayList<String>());
	static AsyncHttpClient webClient;

	/** Posts to these web addresses (to any, if none is given) fail, the stand-in having no such page, until webUp. */
	static void failWeb(final String... urls) throws Exception {
		Field f = RequestFactory.class.getDeclaredField("client");
		f.setAccessible(true);
		if (webClient == null) {
			webClient = (AsyncHttpClient) f.get(null);
		}
		final AsyncHttpClient real = webClient;
		f.set(null, new AsyncHttpClient() {
			public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
				boolean fails = urls.length == 0 || Arrays.asList(urls).contains(url);
				if (fails) {
					failedPosts.add(url);
				}
				real.post(fails ? url.replace(".do", "Gone.do") : url, params, handler);
			}
		});
	}

	static void webUp() throws Exception {
		if (webClient != null) {
			Field f = RequestFactory.class.getDeclaredField("client");
			f.setAccessible(true);
			f.set(null, webClient);
		}
		failedPosts.clear();
	}

	@After
	public void closeApp() throws Exception {
		for (Peer p : peers) {
			p.socket.close();
		}
		peers.clear();
		for (Map.Entry<String, String> e : saved.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		saved.clear();
		webUp();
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

	/** A second player on its own socket, sending JSON lines as the app does. */
	static class Peer {
		final Users.User user;
		final Socket socket;
		final List<JSONObject> got = new ArrayList<JSONObject>();

		Peer(String nickname) throws Exception {
			user = Users.login(UUID.randomUUID().toString(), nickname);
			socket = new Socket("127.0.0.1", 2008);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						synchronized (got) {
							got.add(new JSONObject(line));
						}
					}
				} catch (Exception e) {
					// closed
				}
			});
			reader.setDaemon(true);
			reader.start();
			peers.add(this);
			send("presence", "username", user.username, "nickname", nickname);
			await("homeinfo"); // online on the game server from here
		}

		void send(String cmd, Object... kv) throws Exception {
			JSONObject d = new JSONObject().put("userid", user.userid);
			for (int i = 0; i < kv.length; i += 2) {
				d.put((String) kv[i], kv[i + 1]);
			}
			socket.getOutputStream().write((new JSONObject().put("cmd", cmd).put("data", d) + "\n").getBytes(StandardCharsets.UTF_8));
		}

		void join(int size, String type, int roomid) throws Exception {
			send("join", "roomsize", size, "type", type, "roomid", roomid, "isFromHome", false);
		}

		/** The data of the next line with this command, waiting for it while the app runs. */
		JSONObject await(String cmd) {
			JSONObject[] found = new JSONObject[1];
			waitFor("peer gets " + cmd, () -> {
				synchronized (got) {
					for (JSONObject j : got) {
						if (cmd.equals(j.optString("cmd"))) {
							got.remove(j);
							found[0] = j;
							return true;
						}
					}
				}
				return false;
			});
			return found[0].optJSONObject("data");
		}

		int hallCount(String key) throws Exception {
			synchronized (got) {
				got.removeIf(j -> "homeinfo".equals(j.optString("cmd")));
			}
			send("homeinfo");
			return await("homeinfo").getInt(key);
		}
	}

	/** Sets a stand-in timing for this test only. */
	static void set(String key, String value) {
		if (!saved.containsKey(key)) {
			saved.put(key, System.getProperty(key));
		}
		System.setProperty(key, value);
	}

	protected static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The message of the dialog on screen, or "". */
	protected static String said() {
		TextView m = dialog() == null || !dialog().isShowing() ? null : (TextView) dialog().findViewById(R.id.message);
		return m == null ? "" : m.getText().toString();
	}

	protected static void press(Dialog d, int id) {
		assertTrue(d.findViewById(id).performClick());
	}

	/** Presses a button of the dialog on screen. */
	protected static void press(int id) {
		press(dialog(), id);
	}
}
