/*
 * Stand-in for the game's back end (not this product's server): the players known to the stand-in
 * web and game servers, kept in memory. The web stand-in creates them at /user/login.do; the game
 * stand-in reads them by userid. Lock on Users.class while reading or changing a user.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Users {
	/** Level table: level i starts at LEVEL_SCORES[i - 1] score points; names are the titles. */
	static final int[] LEVEL_SCORES = { 0, 10, 30, 60, 100, 150, 210, 280, 360, 450 };
	static final String[] TITLES = { "书童", "秀才", "举人", "贡士", "进士", "探花", "榜眼", "状元", "翰林", "大学士" };

	public static final class User {
		public final int userid;
		public final String username;
		public String nickname;
		public String imsi;
		public boolean nicknameChanged;
		public int score;
		public int coins = 100;
		public String mobile;
		public String announce;
		public int wincount, drawcount, losscount;
		public int icon;
		public String cusIcon;
		public int cusiconUnlock;
		public final Map<String, Integer> tools = new LinkedHashMap<String, Integer>();
		/** Days (yyyy-MM-dd) with a login; login awards claimed (1, 2, 3). */
		public final Set<String> loginDays = new TreeSet<String>();
		public final Set<Integer> awards = new HashSet<Integer>();
		/** Single-player answers verified, purchases in the market, shares rewarded. */
		public int rightCount, purchases, shares;

		User(int userid, String username, String nickname) {
			this.userid = userid;
			this.username = username;
			this.nickname = nickname;
			icon = userid % 8;
			tools.put("锦囊妙计", 3);
			tools.put("双倍护符", 1);
		}

		public int level() {
			int level = 1;
			while (level < LEVEL_SCORES.length && score >= LEVEL_SCORES[level]) {
				level++;
			}
			return level;
		}

		public String title() {
			return TITLES[level() - 1];
		}

		/** Score needed for the next level (the last level's own threshold at the top). */
		public int nextScore() {
			int level = level();
			return LEVEL_SCORES[Math.min(level, LEVEL_SCORES.length - 1)];
		}
	}

	private static final Map<Integer, User> byId = new LinkedHashMap<Integer, User>();
	private static final Map<String, User> byName = new LinkedHashMap<String, User>();
	private static int nextId = 1;

	private Users() {
	}

	/** The user with this username, created with the given nickname the first time. */
	public static synchronized User login(String username, String nickname) {
		User user = byName.get(username);
		if (user == null) {
			user = new User(nextId++, username, nickname);
			byId.put(user.userid, user);
			byName.put(username, user);
		}
		return user;
	}

	/** Null when no user has this id. */
	public static synchronized User byId(int userid) {
		return byId.get(userid);
	}

	public static synchronized Iterable<User> all() {
		return new ArrayList<User>(byId.values());
	}

	/** All users by score, highest first (the older user first on equal score). */
	public static synchronized List<User> byScore() {
		List<User> list = new ArrayList<User>(byId.values());
		Collections.sort(list, new Comparator<User>() {
			public int compare(User a, User b) {
				return a.score != b.score ? b.score - a.score : a.userid - b.userid;
			}
		});
		return list;
	}

	/** Position (from 1) of the user in byScore(). */
	public static synchronized int rank(User user) {
		return byScore().indexOf(user) + 1;
	}
}
