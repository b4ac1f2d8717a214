/*
 * Stand-in for the game server the app plays online through (TCP 127.0.0.1:2008), which is not
 * available here: a plain in-memory server that lets the app's socket code run. One UTF-8 JSON
 * line per message, {"cmd":..,"data":..}; a "#C" heartbeat is answered "#S". A player left waiting
 * alone gets simulated players (bots) after a short wait. Settings are system properties
 * (defaults): standin.botWaitMs (3000) before bots fill a waiting room, standin.botAnswerMs (4000,
 * +-25%) before a bot answers, standin.questionCount (6) per match, standin.timeoutMs (20000) per
 * question as sent to the app, standin.pauseMs (2000) between questions, standin.botRight (80) per
 * cent of right bot answers, standin.questionIds (none) a comma list of question ids to ask instead of a
 * random batch. GameStandIn.start() runs it inside a JVM.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.QuestionBank.Question;

public final class GameStandIn {
	public static final int PORT = 2008;
	/** Energy cost per tool id, as the app's StageActivity.ENG_COST. */
	static final int[] ENG_COST = { 2, 4, 2, 3, 2, 2 };
	static final int LIFE = 100, BANG = 30, ROCKET = 60, HEAL = 30, ENERGY_GAIN = 3, ENERGY_MAX = 9;
	static final int WAITING = 1, RUNNING = 2;
	static final int IN = 0, QUIT = 1, OFFLINE = 2;
	static final int FILL = 0, NEXT = 1, TIMEOUT = 2, ANSWER = 3, RETRY = 4, TOOL = 5;
	/** Longest wait for a challenger before bots take the seat (the app's waiting clock runs 60 s). */
	static final int CHALLENGE_WAIT_MS = 60000;
	/** The app's bomb or rocket flies 2 s and posts its result dialog 2 s after landing. */
	static final int ATTACK_MS = 4500;
	static final String[] BOT_NAMES = { "小博士", "智多星", "百晓生", "开心果", "书呆子", "小灵通", "问答王", "机灵鬼" };
	static final String[] BOT_WORDS = { "来战！", "尽管放马过来", "我已胸有成竹", "手下留情哦" };

	static final Object LOCK = new Object();
	static final Random random = new Random();
	static final Map<Integer, Conn> online = new HashMap<Integer, Conn>();
	static final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	static int nextRoomId = 1, nextBotId = 900001;
	static boolean started;
	static ScheduledExecutorService timer;

	static final class Conn {
		final Socket socket;
		final OutputStream out;
		int userid;
		String username = "", nickname = "";
		int hall;
		boolean listed;
		Room room;
		long staleQuitUntil;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}
	}

	static final class Member {
		Conn conn;
		int userid, icon, lvl, seat, team, life = LIFE, energy, right, state;
		String username, nickname, title, announce, cusIcon;
		boolean ready, shield, dbl, cut, mixed;
	}

	static final class Room {
		final int id, size, chaUid;
		final Member[] seats;
		final long created = System.currentTimeMillis();
		long lastAttack;
		int status = WAITING, gen, seq, destTid;
		List<Question> ques;
		Question q;
		List<String> keys;
		boolean resolved, over;

		Room(int size, int chaUid) {
			id = nextRoomId++;
			this.size = size;
			this.chaUid = chaUid;
			seats = new Member[size];
		}
	}

	static final class Task implements Runnable {
		final int kind, seq;
		final Room room;
		final Member bot;

		Task(int kind, Room room, Member bot, int seq) {
			this.kind = kind;
			this.room = room;
			this.bot = bot;
			this.seq = seq;
		}

		public void run() {
			synchronized (LOCK) {
				try {
					fire(this);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private GameStandIn() {
	}

	/** Starts the server once per JVM; a port already bound counts as a server already running. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress("127.0.0.1", PORT));
		} catch (IOException e) {
			log("port " + PORT + " in use, taken as running: " + e);
			return;
		}
		ThreadFactory daemons = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "game-stand-in");
				t.setDaemon(true);
				return t;
			}
		};
		timer = Executors.newSingleThreadScheduledExecutor(daemons);
		daemons.newThread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						socket.setTcpNoDelay(true);
						final Conn c = new Conn(socket);
						new Thread(new Runnable() {
							public void run() {
								serve(c);
							}
						}, "game-stand-in-client").start();
					} catch (IOException e) {
						log("accept: " + e);
					}
				}
			}
		}).start();
	}

	static void serve(Conn c) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				synchronized (LOCK) {
					if ("#C".equals(line)) {
						write(c, "#S");
						continue;
					}
					try {
						JSONObject json = new JSONObject(line);
						JSONObject data = json.optJSONObject("data");
						handle(c, json.getString("cmd"), data != null ? data : new JSONObject());
					} catch (JSONException e) {
						log("bad line " + line + ": " + e);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		}
		synchronized (LOCK) {
			gone(c);
		}
	}

	static void handle(Conn c, String cmd, JSONObject d) throws JSONException {
		Member m = member(c);
		if ("presence".equals(cmd) || "reconnect".equals(cmd)) {
			bind(c, d.getInt("userid"), d.optString("username", c.username), d.optString("nickname", c.nickname));
			if ("presence".equals(cmd)) {
				for (Conn o : online.values()) {
					if (o != c) {
						send(o, "presence", obj("userid", c.userid, "username", c.username, "nickname", c.nickname));
					}
				}
			}
			send(c, "homeinfo", homeInfo());
		} else if ("homeinfo".equals(cmd)) {
			send(c, "homeinfo", homeInfo());
		} else if ("enterhall".equals(cmd)) {
			c.hall = d.getInt("roomsize");
			c.listed = false;
			String msg = c.nickname + "进入了" + (c.hall == 4 ? "2V2" : "1V1") + "大厅";
			for (Conn o : online.values()) {
				if (o != c) {
					send(o, "enterhall", obj("userid", c.userid, "username", c.username, "nickname", c.nickname, "msg", msg));
				}
			}
		} else if ("roomlist".equals(cmd)) {
			JSONArray list = new JSONArray();
			for (Room r : rooms.values()) {
				if (r.size == c.hall && r.chaUid == 0) {
					list.put(roomInfo(r, r.status));
				}
			}
			send(c, "roomlist", list);
			c.listed = c.hall != 0;
		} else if ("join".equals(cmd)) {
			join(c, d);
		} else if ("ready".equals(cmd)) {
			if (m != null && c.room.status == RUNNING && !m.ready) {
				m.ready = true;
				checkReady(c.room);
			}
		} else if ("answer".equals(cmd)) {
			Room r = c.room;
			if (m != null && !r.over && r.q != null && !r.resolved && d.getInt("qid") == r.q.id
					&& m.team == r.destTid && m.state == IN) {
				answer(r, m, d.optString("answer"));
			}
		} else if ("usenergytool".equals(cmd)) {
			Room r = c.room;
			int toolid = d.getInt("toolid");
			Member t = r == null ? null : find(r, d.getInt("targetuid"));
			if (m == null || r.over || r.seq == 0 || toolid < 0 || toolid >= ENG_COST.length || m.state != IN
					|| m.energy < ENG_COST[toolid] || t == null || t.state != IN || t.life == 0
					|| (toolid == 2 || toolid == 3) != (t.team == m.team) || toolid == 2 && t.life == LIFE) {
				log("tool refused: " + d);
			} else {
				useTool(r, m, t, toolid);
			}
		} else if ("usedouble".equals(cmd)) {
			if (m != null && !c.room.over && !m.dbl && takeTool(c.userid, "双倍护符")) {
				m.dbl = true;
				sendOthers(c.room, m, "usedouble", obj("userid", m.userid));
			}
		} else if ("usehelp".equals(cmd)) {
			takeTool(c.userid, "锦囊妙计");
		} else if ("speak".equals(cmd)) {
			if (m != null) {
				sendOthers(c.room, m, "speak", d);
			}
		} else if ("quit".equals(cmd)) {
			if (c.staleQuitUntil > System.currentTimeMillis()) {
				c.staleQuitUntil = 0; // the finished screen's quit after "再来一局", which joined already
			} else if (c.room != null) {
				leave(c, QUIT);
			} else {
				c.hall = 0;
				c.listed = false;
			}
		} else if ("unpresence".equals(cmd)) {
			gone(c);
		} else if ("challenge".equals(cmd)) {
			Conn t = online.get(d.getInt("targetuid"));
			if (t == null || t == c || t.room != null) {
				send(c, "chafeedback", obj("result", "deny"));
			} else {
				send(t, "challenge", obj("userid", c.userid, "nickname", d.optString("nickname", c.nickname)));
			}
		} else if ("chafeedback".equals(cmd)) {
			Conn t = online.get(d.optInt("chaUid"));
			if (t != null) {
				send(t, "chafeedback", obj("result", d.optString("result", "deny")));
			}
		} else {
			log("unknown command " + cmd + " " + d);
		}
	}

	static void bind(Conn c, int userid, String username, String nickname) {
		if (c.userid != userid && online.get(c.userid) == c) {
			online.remove(c.userid);
		}
		c.userid = userid;
		c.username = username;
		c.nickname = nickname;
		online.put(userid, c);
	}

	/** Whether the user is connected to the game server (the web stand-in's member list). */
	static boolean isOnline(int userid) {
		synchronized (LOCK) {
			return online.containsKey(userid);
		}
	}

	/** The user leaves for good (unpresence or closed socket): out of the hall and the room. */
	static void gone(Conn c) {
		if (c.room != null) {
			leave(c, OFFLINE);
		}
		c.hall = 0;
		c.listed = false;
		if (online.get(c.userid) == c) {
			online.remove(c.userid);
		}
	}

	/** Uses up one of the user's tools (as bought in the web stand-in's market); false when none is left. */
	static boolean takeTool(int userid, String name) {
		synchronized (Users.class) {
			Users.User u = Users.byId(userid);
			Integer n = u == null ? null : u.tools.get(name);
			if (n == null || n <= 0) {
				return false;
			}
			u.tools.put(name, n - 1);
			return true;
		}
	}

	static JSONObject homeInfo() {
		int one = 0, two = 0;
		for (Conn c : online.values()) {
			int size = c.room != null ? c.room.size : c.hall;
			if (size == 2) {
				one++;
			} else if (size == 4) {
				two++;
			}
		}
		return obj("oneVMembCount", one, "twoVMembCount", two, "totalCount", online.size());
	}

	static void join(Conn c, JSONObject d) throws JSONException {
		int size = d.getInt("roomsize") == 4 ? 4 : 2;
		String type = d.getString("type");
		if (c.room != null) {
			// "再来一局" joins before the finished screen sends its quit
			leave(c, QUIT);
			c.staleQuitUntil = System.currentTimeMillis() + 5000;
		}
		Room r = null;
		if ("chaccept".equals(type)) {
			r = new Room(2, d.getInt("chaUid"));
			rooms.put(r.id, r);
		} else if ("select".equals(type)) {
			r = rooms.get(d.optInt("roomid"));
			if (r != null && (r.status != WAITING || r.size != size || free(r) < 0 || r.chaUid != 0 && r.chaUid != c.userid)) {
				r = null;
			}
		}
		if (r == null && !"new".equals(type)) {
			for (Room o : rooms.values()) {
				if (o.status == WAITING && o.size == size && o.chaUid == 0 && free(o) >= 0) {
					r = o;
					break;
				}
			}
		}
		if (r == null) {
			r = new Room(size, 0);
			rooms.put(r.id, r);
		}
		seat(r, profile(c));
		if ("chaccept".equals(type)) {
			Conn a = online.get(r.chaUid);
			if (a != null) {
				send(a, "chafeedback", obj("result", "accept", "roomid", r.id));
			}
		}
	}

	static Member profile(Conn c) {
		Member m = new Member();
		m.conn = c;
		m.userid = c.userid;
		m.username = c.username;
		m.nickname = c.nickname;
		m.lvl = 1;
		m.title = Users.TITLES[0];
		synchronized (Users.class) {
			Users.User u = Users.byId(c.userid);
			if (u != null) {
				m.username = u.username;
				m.nickname = u.nickname;
				m.lvl = u.level();
				m.title = u.title();
				m.icon = u.icon == -1 && u.cusIcon == null ? 0 : u.icon;
				m.cusIcon = u.cusIcon;
				m.announce = u.announce;
			}
		}
		return m;
	}

	static Member bot() {
		Member b = new Member();
		b.userid = nextBotId++;
		b.username = "bot" + b.userid;
		b.nickname = BOT_NAMES[b.userid % BOT_NAMES.length];
		b.icon = random.nextInt(8);
		b.lvl = 1 + random.nextInt(5);
		b.title = Users.TITLES[b.lvl - 1];
		b.announce = BOT_WORDS[random.nextInt(BOT_WORDS.length)];
		b.ready = true;
		return b;
	}

	static int free(Room r) {
		for (int i = 0; i < r.size; i++) {
			if (r.seats[i] == null) {
				return i;
			}
		}
		return -1;
	}

	static void seat(Room r, Member m) {
		m.seat = free(r);
		m.team = m.seat % 2;
		r.seats[m.seat] = m;
		if (m.conn != null) {
			m.conn.room = r;
		}
		sendMembs(r);
		if (free(r) < 0) {
			startMatch(r);
		} else {
			refresh(r, WAITING);
			later(prop("botWaitMs", 3000), FILL, r, null, ++r.gen);
		}
	}

	static void startMatch(Room r) {
		r.status = RUNNING;
		refresh(r, RUNNING);
		String ids = System.getProperty("standin.questionIds");
		if (ids == null) {
			r.ques = QuestionBank.batch(Math.max(1, prop("questionCount", 6)), random);
		} else {
			r.ques = new ArrayList<Question>();
			for (String id : ids.split(",")) {
				r.ques.add(QuestionBank.byId(Integer.parseInt(id.trim())));
			}
		}
		sendAll(r, "start", new JSONObject());
	}

	static void checkReady(Room r) {
		if (r.seq > 0 || r.over) {
			return;
		}
		for (Member m : r.seats) {
			if (m != null && m.state == IN && !m.ready) {
				return;
			}
		}
		sendEnergy(r);
		nextQuestion(r);
	}

	static void nextQuestion(Room r) {
		if (r.seq >= r.ques.size()) {
			// a rocket or bomb still flying would open a second result dialog when it lands
			long wait = r.lastAttack + ATTACK_MS - System.currentTimeMillis();
			if (wait > 0) {
				later(wait, NEXT, r, null, r.seq);
			} else {
				gameOver(r, true, false, -1);
			}
			return;
		}
		Question q = r.ques.get(r.seq++);
		r.q = q;
		r.keys = QuestionBank.answerKeys(q, random);
		r.destTid = (r.seq - 1) % 2;
		r.resolved = false;
		int timeout = Math.max(1000, prop("timeoutMs", 20000));
		for (Member m : r.seats) {
			// tools 4 and 5 act on the target's next question to answer
			boolean turn = m.team == r.destTid, cut = turn && m.cut, mixed = turn && m.mixed;
			if (turn) {
				m.cut = m.mixed = false;
			}
			if (m.state == IN && m.conn != null) {
				send(m.conn, "ques", obj("qid", q.id, "seq", r.seq, "type", q.type, "mixed", mixed, "content", q.content,
						"url", q.url, "timeout", cut ? Math.max(1000, timeout / 2000 * 1000) : timeout,
						"destTid", r.destTid, "answerKeys", new JSONArray(r.keys), "answerVal", q.answerVal()));
			}
		}
		boolean human = false;
		for (Member m : r.seats) {
			human |= m.team == r.destTid && m.state == IN && m.conn != null;
		}
		int botMs = prop("botAnswerMs", 4000);
		for (Member b : r.seats) {
			if (b.conn == null && b.team == r.destTid) {
				// a bot leaves its human team-mates time to answer first
				later(jitter(botMs) + (human ? timeout / 2 : 0), ANSWER, r, b, r.seq);
			} else if (b.conn == null) {
				later(jitter(botMs) / 2, TOOL, r, b, r.seq);
			}
		}
		later(timeout + prop("pauseMs", 2000), TIMEOUT, r, null, r.seq);
	}

	static void answer(Room r, Member m, String given) {
		boolean right = r.q.isRight(given);
		sendAll(r, "answer", obj("userid", m.userid, "answer", given, "isright", right ? 1 : 0));
		if (right) {
			r.resolved = true;
			m.right++;
			m.energy = Math.min(ENERGY_MAX, m.energy + ENERGY_GAIN);
			sendEnergy(r);
			later(prop("pauseMs", 2000), NEXT, r, null, r.seq);
		}
	}

	static void useTool(Room r, Member m, Member t, int toolid) {
		m.energy -= ENG_COST[toolid];
		if (toolid < 2) {
			r.lastAttack = System.currentTimeMillis();
			if (t.shield) {
				t.shield = false;
			} else {
				t.life = Math.max(0, t.life - (toolid == 0 ? BANG : ROCKET));
			}
		} else if (toolid == 2) {
			t.life = Math.min(LIFE, t.life + HEAL);
		} else if (toolid == 3) {
			t.shield = true;
		} else if (toolid == 4) {
			t.cut = true;
		} else {
			t.mixed = true;
		}
		sendAll(r, "usenergytool", obj("userid", m.userid, "targetuid", t.userid, "toolid", toolid, "engcost",
				ENG_COST[toolid], "life", t.life));
		if (t.life == 0) {
			gameOver(r, false, false, m.team);
		}
	}

	static void fire(Task k) {
		Room r = k.room;
		if (rooms.get(r.id) != r) {
			return;
		}
		if (k.kind == FILL) {
			if (r.status != WAITING || k.seq != r.gen) {
				return;
			}
			Conn a = online.get(r.chaUid);
			if (r.chaUid != 0 && a != null && a.room == null && System.currentTimeMillis() - r.created < CHALLENGE_WAIT_MS) {
				later(prop("botWaitMs", 3000), FILL, r, null, r.gen); // the challenger may still come
				return;
			}
			for (int i = free(r); i >= 0; i = free(r)) {
				r.seats[i] = bot();
				r.seats[i].seat = i;
				r.seats[i].team = i % 2;
			}
			sendMembs(r);
			startMatch(r);
			return;
		}
		if (k.seq != r.seq || r.over) {
			return;
		}
		if (k.kind == NEXT || k.kind == TIMEOUT && !r.resolved) {
			r.resolved = true;
			nextQuestion(r);
		} else if ((k.kind == ANSWER || k.kind == RETRY) && !r.resolved) {
			if (random.nextInt(100) < prop("botRight", 80)) {
				answer(r, k.bot, r.q.answer);
			} else {
				StringBuilder wrong = new StringBuilder();
				while (wrong.length() < r.q.answer.length()) {
					wrong.append(r.keys.get(random.nextInt(r.keys.size())));
				}
				answer(r, k.bot, r.q.isRight(wrong.toString()) ? "" : wrong.toString());
				if (k.kind == ANSWER) {
					later(jitter(prop("botAnswerMs", 4000)) / 2, RETRY, r, k.bot, r.seq);
				}
			}
		} else if (k.kind == TOOL && k.bot.energy >= ENG_COST[0]) {
			List<Member> targets = new ArrayList<Member>();
			for (Member t : r.seats) {
				if (t.team != k.bot.team && t.state == IN && t.life > 0) {
					targets.add(t);
				}
			}
			if (!targets.isEmpty()) {
				int toolid = k.bot.energy >= ENG_COST[1] && random.nextBoolean() ? 1 : 0;
				useTool(r, k.bot, targets.get(random.nextInt(targets.size())), toolid);
			}
		}
	}

	/** Flags as the app reads them; winteam -1 when the questions ran out (a draw for everyone). */
	static void gameOver(Room r, boolean quesOver, boolean quitOver, int winteam) {
		r.over = true;
		JSONArray membs = new JSONArray();
		for (Member m : r.seats) {
			int add = m.state != IN ? 0 : m.right * 2 + (winteam < 0 ? 2 : m.team == winteam ? 5 : 0);
			if (m.dbl) {
				add *= 2;
			}
			int level = m.lvl, score = add, levelScore = Users.LEVEL_SCORES[Math.min(m.lvl, Users.LEVEL_SCORES.length - 1)];
			String title = m.title;
			boolean up = false;
			JSONArray tasks = new JSONArray();
			synchronized (Users.class) {
				Users.User u = m.conn == null ? null : Users.byId(m.userid);
				if (u != null) {
					if (m.state == IN) {
						u.score += add;
						if (winteam < 0) {
							u.drawcount++;
						} else if (m.team == winteam) {
							u.wincount++;
							// the online-win tasks of the web stand-in this win moved on
							for (int t = 4; t <= 5; t++) {
								int need = Integer.parseInt(WebStandIn.TASKS[t][2]);
								if (u.wincount <= need) {
									tasks.put(obj("complete_num", u.wincount, "require_num", need, "medal_icon", "medal_" + (t + 1) + ".png",
											"medal_name", WebStandIn.TASKS[t][0], "description", WebStandIn.TASKS[t][1]));
								}
							}
						} else {
							u.losscount++;
						}
					}
					up = u.level() > m.lvl;
					level = u.level();
					title = u.title();
					score = u.score;
					levelScore = u.nextScore();
				}
			}
			membs.put(obj("userid", m.userid, "nickname", m.nickname, "icon", m.icon, "cusIcon", m.cusIcon, "level", level,
					"title", title, "rightanswcnt", m.right, "addscore", add, "score", score, "levelscore", levelScore,
					"usedouble", m.dbl, "islvlup", up, "usertasks", tasks));
		}
		sendAll(r, "gameover", obj("isQuesOver", quesOver, "isquitover", quitOver, "isqqt", false, "winteam", winteam,
				"membs", membs));
	}

	/** The user leaves the room: quit, or gone while in it (offline). */
	static void leave(Conn c, int how) {
		Room r = c.room;
		Member m = member(c);
		c.room = null;
		if (r.status == WAITING) {
			r.seats[m.seat] = null;
			sendAll(r, "quit", obj("userid", m.userid));
			if (humans(r) == 0) {
				remove(r);
			} else {
				refresh(r, WAITING);
				later(prop("botWaitMs", 3000), FILL, r, null, ++r.gen);
			}
			return;
		}
		boolean over = r.over;
		m.state = how;
		if (!over) {
			synchronized (Users.class) {
				Users.User u = Users.byId(m.userid);
				if (u != null) {
					u.losscount++;
				}
			}
			sendAll(r, how == QUIT ? "quit" : "offline", obj("userid", m.userid));
		}
		if (humans(r) == 0) {
			remove(r);
		} else if (!over) {
			boolean teamLeft = false;
			for (Member o : r.seats) {
				teamLeft |= o.team == m.team && o.state == IN;
			}
			if (!teamLeft) {
				gameOver(r, false, true, 1 - m.team);
			} else {
				checkReady(r);
			}
		}
	}

	static void remove(Room r) {
		r.over = true;
		rooms.remove(r.id);
		if (r.chaUid == 0) {
			for (Conn c : online.values()) {
				if (c.hall == r.size && c.listed) {
					send(c, "refreshroom", obj("id", r.id, "status", 0));
				}
			}
		}
	}

	static void refresh(Room r, int status) {
		if (r.chaUid != 0) {
			return;
		}
		JSONObject info = roomInfo(r, status);
		for (Conn c : online.values()) {
			if (c.hall == r.size && c.listed) {
				send(c, "refreshroom", info);
			}
		}
	}

	static JSONObject roomInfo(Room r, int status) {
		Member creator = null;
		for (Member m : r.seats) {
			if (creator == null && m != null && m.conn != null) {
				creator = m;
			}
		}
		if (creator == null) {
			creator = r.seats[0];
		}
		return obj("id", r.id, "status", status, "creator", creator.nickname, "icon", creator.icon, "cusIcon", creator.cusIcon);
	}

	static int humans(Room r) {
		int n = 0;
		for (Member m : r.seats) {
			if (m != null && m.conn != null && m.state == IN) {
				n++;
			}
		}
		return n;
	}

	static Member member(Conn c) {
		if (c.room != null) {
			for (Member m : c.room.seats) {
				if (m != null && m.conn == c && m.state == IN) {
					return m;
				}
			}
		}
		return null;
	}

	static Member find(Room r, int userid) {
		for (Member m : r.seats) {
			if (m != null && m.userid == userid) {
				return m;
			}
		}
		return null;
	}

	/** Seat i is entry i, with no holes below the last taken seat (an empty entry keeps a seat free). */
	static void sendMembs(Room r) {
		JSONArray list = new JSONArray();
		int last = r.size - 1;
		while (r.seats[last] == null) {
			last--;
		}
		for (int i = 0; i <= last; i++) {
			Member m = r.seats[i];
			list.put(m == null ? obj("userid", 0, "username", "", "nickname", "", "lvl", 0, "title", "", "team", i % 2, "life", LIFE, "icon", 0)
					: obj("userid", m.userid, "username", m.username, "nickname", m.nickname, "lvl", m.lvl, "title", m.title,
							"announce", m.announce, "team", m.team, "life", m.life, "icon", m.icon, "cusIcon", m.cusIcon));
		}
		sendAll(r, "loadMemb", list);
	}

	static void sendEnergy(Room r) {
		JSONArray list = new JSONArray();
		for (Member m : r.seats) {
			list.put(obj("userid", m.userid, "energy", m.energy));
		}
		sendAll(r, "loadenergy", list);
	}

	static void sendAll(Room r, String cmd, Object data) {
		sendOthers(r, null, cmd, data);
	}

	static void sendOthers(Room r, Member except, String cmd, Object data) {
		for (Member m : r.seats) {
			if (m != null && m != except && m.conn != null && m.state == IN) {
				send(m.conn, cmd, data);
			}
		}
	}

	static void send(Conn c, String cmd, Object data) {
		String line = obj("cmd", cmd, "data", data).toString();
		if (line.getBytes(StandardCharsets.UTF_8).length > 4095) {
			log("line over 4095 bytes, the app drops it: " + line);
		}
		write(c, line);
	}

	static void write(Conn c, String line) {
		try {
			c.out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			c.out.flush();
		} catch (IOException e) {
			// closed: the reading thread cleans up
		}
	}

	/** A JSON object from key, value pairs; null values are left out. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static void later(long ms, int kind, Room r, Member bot, int seq) {
		timer.schedule(new Task(kind, r, bot, seq), ms, TimeUnit.MILLISECONDS);
	}

	static int prop(String name, int def) {
		return Integer.getInteger("standin." + name, def);
	}

	static int jitter(int ms) {
		return ms * (75 + random.nextInt(51)) / 100;
	}

	static void log(String s) {
		System.err.println("[game stand-in] " + s);
	}
}
