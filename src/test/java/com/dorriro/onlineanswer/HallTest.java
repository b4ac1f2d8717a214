/*
 * Exercises the match hall: the guide shown on the first match choice, a hall's room grid,
 * joining, creating and quitting rooms, and challenges sent and received through the members
 * popup. Peer objects play the other players: their join, send and await calls exchange commands
 * with the user's StageActivity and RoomListActivity. seat() maps a seat number to a bubble icon
 * in the stage's left or right column, and homeWithGuideSeen() marks the stage guide as already
 * shown, so the match buttons lead straight to the hall.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.ui.RoomListActivity;
import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.ui.StageInstruActivity;
import com.dorriro.onlineanswer.ui.adapter.RoomAdapter;
import com.dorriro.onlineanswer.ui.component.MembBubbleIcon;
import com.dorriro.onlineanswer.ui.component.MembersPopUp;
import com.dorriro.onlineanswer.ui.vo.Room;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Users;


public class HallTest extends AppTestCase {
	/** Seat i of the match: even seats on the left, odd on the right. */
	static MembBubbleIcon seat(StageActivity s, int i) {
		// Seats alternate sides: seat 0 is the first left icon, seat 1 the first right, and seat 3
		// the second right (3 % 2 = 1, 3 / 2 = 1).
		return (MembBubbleIcon) ((ViewGroup) s.findViewById(i % 2 == 0 ? R.id.left_membs : R.id.right_membs)).getChildAt(i / 2);
	}

	static HomeActivity homeWithGuideSeen() {
		HomeActivity home = home();
		PreferencesUtil.setStageMaskShow();
		return home;
	}

	@Test
	public void firstMatchChoiceShowsTheGuideOnce() {
		HomeActivity home = home();
		click(home, R.id.twoVEnter);
		StageInstruActivity guide = next(StageInstruActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The guide has three pages, and the start button stays invisible until the last one.
		assertEquals(3, pager.getAdapter().getCount());
		View start = guide.findViewById(R.id.start);
		pager.setCurrentItem(1);
		assertEquals(View.INVISIBLE, start.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		click(guide, R.id.start);
		assertTrue(guide.isFinishing());
		click(home, R.id.oneV);
		// The oneV button opens the hall with rs set to 2, two seats per room.
		assertEquals(2, next(RoomListActivity.class).getIntent().getIntExtra("rs", 0));
	}

	@Test
	public void hallListsRoomsJoinsCreatesAndQuits() throws Exception {
		set("standin.botWaitMs", "60000");
		HomeActivity home = homeWithGuideSeen();
		click(home, R.id.twoV);
		RoomListActivity hall = next(RoomListActivity.class);
		assertEquals("2V2对战", text(hall, R.id.room_list_title_tx));
		waitFor("empty hall", () -> "无房间，请创建。".equals(text(hall, R.id.room_loading_tx)));
		Peer b = new Peer("对手");
		// The other player makes a four-seat room, which the grid lists as one room owned by them
		// and open to join.
		b.join(4, "new", 0);
		GridView grid = (GridView) hall.findViewById(R.id.room_gridlist);
		waitFor("the new room", () -> grid.getAdapter().getCount() == 1);
		assertEquals(View.GONE, hall.findViewById(R.id.room_loading_tx).getVisibility());
		View room = grid.getAdapter().getView(0, null, grid);
		assertEquals("对手", text(room, R.id.room_owner_tx));
		assertEquals("点击加入", text(room, R.id.room_status_tx));
		grid.performItemClick(room, 0, 0);
		StageActivity stage = next(StageActivity.class);
		// Joining puts this user in seat 1, with the owner in seat 0.
		waitFor("seated with the room's owner", () -> seat(stage, 1).userInfo.getUserid() == me().userid);
		assertEquals("对手", seat(stage, 0).userInfo.getNickname());
		stage.onBackPressed();
		// Backing out sends quit to the room, carrying this user's id.
		assertEquals(me().userid, b.await("quit").getInt("userid"));
		assertTrue(stage.isFinishing());

		click(hall, R.id.create_room);
		StageActivity mine = next(StageActivity.class);
		waitFor("alone in a new room", () -> seat(mine, 0).userInfo.getUserid() == me().userid);
		click(hall, R.id.fast_join);
		// Fast join starts its activity with mode "fast".
		assertEquals("fast", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("mode"));

		mine.onBackPressed();
		// The peer reads the hall counter before the hall closes, and the count must drop by
		// exactly one once this user leaves.
		int inHalls = b.hallCount("twoVMembCount");
		hall.onBackPressed();
		assertTrue(hall.isFinishing());
		waitFor("left the hall", () -> {
			try {
				return b.hallCount("twoVMembCount") == inHalls - 1;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void roomGridFollowsRefreshes() throws Exception {
		set("standin.botWaitMs", "60000");
		HomeActivity home = homeWithGuideSeen();
		click(home, R.id.oneV);
		RoomListActivity hall = next(RoomListActivity.class);
		GridView grid = (GridView) hall.findViewById(R.id.room_gridlist);
		waitFor("room list", () -> grid.getAdapter() != null);
		Peer a = new Peer("甲"), c = new Peer("丙");
		a.join(2, "new", 0);
		waitFor("a waiting room", () -> grid.getAdapter().getCount() == 1);
		// A fast join fills the two-seat room, which then shows as running.
		c.join(2, "fast", 0);
		waitFor("the room running", () -> "正在比赛".equals(text(grid.getAdapter().getView(0, null, grid), R.id.room_status_tx)));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Clicking a full room gives a toast and starts no activity.
		assertEquals("房间已满", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// After five seconds of looper time the hall has refreshed, and the running room is no
		// longer listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, grid.getAdapter().getCount());

		Peer d = new Peer("丁");
		d.join(2, "new", 0);
		waitFor("another waiting room", () -> grid.getAdapter().getCount() == 1);
		// The owner quitting empties the room, and the grid then drops it.
		d.send("quit");
		waitFor("the room emptied", () -> grid.getAdapter().getCount() == 0);
	}

	@Test
	public void challengeAcceptedStartsAMatch() throws Exception {
		HomeActivity home = homeWithGuideSeen();
		Peer b = new Peer("对手");
		// Scores are set before the popup loads, and the registered user who never connected has
		// the highest, yet the list must leave that user out.
		b.user.score = 100000;
		Users.User away = Users.login(UUID.randomUUID().toString(), "离线"); // registered, never connected
		away.score = 100001;
		// lastChanTime is static, so it is reset to 0 by reflection before the popup opens.
		Field last = MembersPopUp.class.getDeclaredField("lastChanTime");
		last.setAccessible(true);
		last.set(null, 0L);
		click(home, R.id.members);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.memb_list);
		waitFor("members", () -> list.getAdapter().getCount() > 0);
		away.score = 0;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.username));
		}
		assertTrue(names.toString(), names.contains("对手") && names.contains("新玩家"));
		assertFalse(names.toString(), names.contains("离线"));
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.fight).performClick());
		b.user.score = 0;
		JSONObject challenge = b.await("challenge");
		assertEquals(me().userid, challenge.getInt("userid"));
		// The peer accepts by joining with type chaccept and chaUid set to this user's id.
		b.send("join", "roomsize", 2, "type", "chaccept", "roomid", 0, "isFromHome", false, "chaUid", me().userid);
		waitFor("accepted", () -> "对手接受了您的挑战, Let's GO！".equals(toast()));
		StageActivity stage = next(StageActivity.class);
		b.await("start");
		waitFor("both seated", () -> seat(stage, 1).userInfo.getUserid() == me().userid);
		// The accepting peer sits in seat 0 and the challenger in seat 1.
		assertEquals(b.user.userid, seat(stage, 0).userInfo.getUserid());
	}

	@Test
	public void challengeDeniedThenAccepted() throws Exception {
		homeWithGuideSeen();
		Peer b = new Peer("对手");
		b.send("challenge", "targetuid", me().userid, "nickname", "对手");
		awaitDialog("对手向你发起了挑战，是否应战?");
		// button2 refuses, and the peer gets a chafeedback with result deny; the second challenge
		// is then accepted with button1.
		press(dialog(), R.id.button2);
		assertEquals("deny", b.await("chafeedback").getString("result"));
		b.send("challenge", "targetuid", me().userid, "nickname", "对手");
		awaitDialog("对手向你发起了挑战，是否应战?");
		press(dialog(), R.id.button1);
		StageActivity stage = next(StageActivity.class);
		JSONObject accept = b.await("chafeedback");
		assertEquals("accept", accept.getString("result"));
		// The accept feedback carries the room id, which the peer joins with type select.
		b.join(2, "select", accept.getInt("roomid"));
		b.await("start");
		waitFor("both seated", () -> seat(stage, 1).userInfo.getUserid() == b.user.userid);
	}

	@Test
	public void roomAdapterCountsARefreshedList() {
		// refreshData replaces the adapter's list, so an empty list refreshed with one room counts
		// 1.
		RoomAdapter adapter = new RoomAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Room>());
		adapter.refreshData(new ArrayList<Room>(Arrays.asList(new Room())));
		assertEquals(1, adapter.getCount());
	}

	static void awaitDialog(String message) {
		waitFor(message, () -> message.equals(said()));
	}

}
