/*
 * Stand-in for the game's web server (/AnswerWebServer), which is not available: a plain HTTP server
 * on 127.0.0.1:80 that lets the app's code run. It answers the app's form posts with JSON
 * {"code":..,"msg":..,"data":..} computed from what is sent and from the in-memory state (Users,
 * QuestionBank, AwardsQuiz), and serves avatars, question pictures and bulletin.jsp.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebStandIn {
	public static final int PORT = 80;
	public static final String CONTEXT = "/AnswerWebServer";

	/**
	 * Prices in coins (a new user has 100 coins): one 锦囊妙计, one 双倍护符, the 自定义头像 unlock, a
	 * prize-quiz ticket; and the coins one share brings (once a day per way).
	 */
	public static final int PRICE_HELP = 15, PRICE_DOUBLE = 20, PRICE_CUSICON = 50, PRICE_TICKET = 20,
			SHARE_BONUS = 10;
	/** Coins of the login awards 1 (second login), 2 (3 days in a row), 3 (7 days in a row). */
	static final int[] AWARD_COINS = { 0, 10, 15, 20 };
	static final int[] AWARD_DAYS = { 0, 0, 3, 7 };

	/** checkVersion: a version code newer than the client's gives "ok" with this url and text. */
	public static int newestVersion = 0;
	public static String newestUrl = null;
	public static String newestContent = "新版本已发布，快来升级吧！";
	/** checkVersion: a bulletin version above 0 gives "bulletin"; bulletin.jsp shows bulletinText. */
	public static int bulletinVersion = 0;
	public static String bulletinText = "欢迎来到答题游戏！每天一期有奖答题，前20名可获得话费。";
	/** Feedback received: "userid|contact|content". */
	public static final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());

	static final String[][] TASKS = { // name, description, requireNum, value
			{ "初来乍到", "登录游戏1天", "1", "5" }, { "持之以恒", "累计登录7天", "7", "20" },
			{ "小试牛刀", "单人模式答对10题", "10", "10" }, { "学富五车", "单人模式答对100题", "100", "30" },
			{ "初战告捷", "在线对战胜利1局", "1", "10" }, { "常胜将军", "在线对战胜利20局", "20", "40" },
			{ "慷慨解囊", "在商店购买1次道具", "1", "10" }, { "广而告之", "分享游戏1次", "1", "10" } };
	static final String[] TIPS = { "单人模式每答对一题，智力+1。", "锦囊妙计可以直接填出答案。",
			"双倍护符能让在线对战的得分翻倍。", "分享游戏可以获得金币奖励。", "有奖答题每天一期，前20名可获得话费。" };

	static final Random random = new Random();
	/** Uploaded avatars (/avatars/) and files (/files/) by name. */
	static final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Single-player questions handed out and not yet answered, per user. */
	static final Map<Integer, List<Integer>> singleBatch = new HashMap<Integer, List<Integer>>();
	/** Shares rewarded: "userid|way|day". */
	static final List<String> sharesDone = new ArrayList<String>();
	static int uploads;
	private static HttpServer server;

	private WebStandIn() {
	}

	/** Starts the server once per JVM; a port already bound counts as a server already running. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		final HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.createContext(CONTEXT, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "web-stand-in");
				t.setDaemon(true);
				return t;
			}
		}));
		// The dispatcher thread takes the daemon flag of the thread that starts the server.
		Thread starter = new Thread() {
			public void run() {
				s.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** Begins a new prize-quiz round (a new day does it too). */
	public static void newAwardsRound() {
		synchronized (Users.class) {
			AwardsQuiz.newRound();
		}
	}

	static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
			if (path.startsWith("/avatars/")) {
				byte[] b;
				synchronized (Users.class) {
					b = avatars.get(path.substring(9));
				}
				reply(ex, b, path);
			} else if (path.startsWith("/files/")) {
				reply(ex, file(path.substring(7)), path);
			} else if (path.equals("/bulletin.jsp") || path.equals("/download.html")) {
				String text = path.equals("/download.html") ? "请在应用商店下载最新版本。" : bulletinText;
				reply(ex, ("<html><head><meta charset=\"UTF-8\"><title>公告</title></head><body><p>"
						+ text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), ".html");
			} else {
				Map<String, String> p = new HashMap<String, String>();
				Map<String, Upload> up = new HashMap<String, Upload>();
				readParams(ex, p, up);
				JSONObject resp;
				synchronized (Users.class) {
					String host = ex.getRequestHeaders().getFirst("Host");
					resp = answer(path, p, up, "http://" + (host == null ? "127.0.0.1" : host) + CONTEXT);
				}
				byte[] b = resp == null ? null : resp.toString().getBytes(StandardCharsets.UTF_8);
				reply(ex, b, ".json");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, ("{\"code\":\"error\",\"msg\":\"服务器错误\"}").getBytes(StandardCharsets.UTF_8), ".json");
		}
	}

	static byte[] file(String name) throws IOException {
		synchronized (Users.class) {
			if (files.containsKey(name)) {
				return files.get(name);
			}
		}
		if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) {
			return null;
		}
		InputStream in = WebStandIn.class.getResourceAsStream("files/" + name);
		return in == null ? null : readAll(in);
	}

	static void reply(HttpExchange ex, byte[] body, String name) throws IOException {
		int status = 200;
		String type = name.endsWith(".json") ? "application/json; charset=UTF-8"
				: name.endsWith(".html") ? "text/html; charset=UTF-8"
				: name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg"
				: name.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
		if (body == null) {
			status = 404;
			type = "application/json; charset=UTF-8";
			body = "{\"code\":\"error\",\"msg\":\"没有这个地址\"}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static final class Upload {
		String filename;
		byte[] data;
	}

	/** Form fields of an x-www-form-urlencoded or multipart/form-data body (and of the query). */
	static void readParams(HttpExchange ex, Map<String, String> p, Map<String, Upload> up) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/form-data") && m.find()) {
			byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			// android-async-http 1.4.3 ends the body with the last file's bytes, without a closing boundary.
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length + 2;
				int next = indexOf(body, delim, start);
				int end = next < 0 ? body.length : next - 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd + 4 > end) {
					break;
				}
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
				Matcher fname = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (name.find()) {
					if (fname.find()) {
						Upload u = new Upload();
						u.filename = fname.group(1);
						u.data = value;
						up.put(name.group(1), u);
					} else {
						p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		} else {
			decodeForm(new String(body, StandardCharsets.UTF_8), p);
		}
	}

	static void decodeForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static JSONObject ok(Object data) throws JSONException {
		JSONObject o = new JSONObject().put("code", "ok").put("msg", "成功");
		return data == null ? o : o.put("data", data);
	}

	static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("code", "error").put("msg", msg);
	}

	static int intParam(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The answer to one .do request; null for an unknown path. */
	static JSONObject answer(String path, Map<String, String> p, Map<String, Upload> up, String base)
			throws JSONException {
		String name = p.get("username");
		if (path.equals("/user/login.do")) {
			if (name == null || name.trim().isEmpty()) {
				return error("用户名不能为空");
			}
			String nick = p.get("nickname");
			Users.User u = Users.login(name, nick == null || nick.isEmpty() ? name : nick);
			if (nick != null && !nick.isEmpty()) {
				u.nickname = nick;
			}
			if (p.containsKey("imsi")) {
				u.imsi = p.get("imsi");
			}
			u.loginDays.add(today());
			return ok(new JSONObject().put("userid", u.userid).put("loginDayCnt", u.loginDays.size()));
		} else if (path.equals("/checkVersion.do")) {
			if (newestVersion > intParam(p, "version", 0)) {
				return new JSONObject().put("code", "ok").put("msg", "有新版本").put("data", new JSONObject()
						.put("url", newestUrl != null ? newestUrl : base + "/download.html")
						.put("content", newestContent).put("force", 0));
			} else if (bulletinVersion > 0) {
				return new JSONObject().put("code", "bulletin").put("msg", "公告").put("data", bulletinVersion);
			}
			return new JSONObject().put("code", "none").put("msg", "已是最新版本");
		} else if (path.equals("/getTips.do")) {
			int last = intParam(p, "lastipid", 0);
			int id = last >= 1 && last < TIPS.length ? last + 1 : 1;
			return ok(new JSONObject().put("id", id).put("content", TIPS[id - 1]));
		} else if (path.equals("/getTasks.do")) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < TASKS.length; i++) {
				a.put(task(i));
			}
			return ok(a);
		} else if (path.equals("/user/getRankList.do") || path.equals("/user/getMemberList.do")) {
			boolean onlineOnly = path.equals("/user/getMemberList.do");
			JSONArray a = new JSONArray();
			for (Users.User m : Users.byScore()) {
				if (a.length() < 50 && (!onlineOnly || GameStandIn.isOnline(m.userid))) {
					a.put(member(m).put("username", m.username));
				}
			}
			return ok(a);
		}
		Users.User u = Users.byId(intParam(p, path.equals("/uploadMediaFile.do") ? "userId" : "userid", 0));
		if (u == null) {
			return path.endsWith(".do") ? error("用户不存在，请重新登录") : null;
		}
		if (path.equals("/getAchievement.do") || path.equals("/getFinishedAchievement.do")) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < TASKS.length; i++) {
				int done = Math.min(progress(u, i), Integer.parseInt(TASKS[i][2]));
				boolean complete = done == Integer.parseInt(TASKS[i][2]);
				if (path.equals("/getAchievement.do")) {
					JSONObject o = new JSONObject().put("taskId", i + 1).put("completeNum", done);
					a.put(complete ? o.put("value", Integer.parseInt(TASKS[i][3])) : o);
				} else if (complete) {
					a.put(task(i));
				}
			}
			return ok(a);
		} else if (path.equals("/feedback.do")) {
			String content = p.get("content");
			if (content == null || content.trim().isEmpty()) {
				return error("反馈内容不能为空");
			}
			feedback.add(u.userid + "|" + p.get("contact") + "|" + content);
			return ok(null);
		} else if (path.equals("/user/profileInfo.do")) {
			JSONObject o = member(u).put("nextScore", u.nextScore()).put("coins", u.coins)
					.put("wincount", u.wincount).put("drawcount", u.drawcount).put("losscount", u.losscount)
					.put("rank", Users.rank(u)).put("accomplish", accomplish(u))
					.put("cusiconUnlock", u.cusiconUnlock).put("tools", tools(u));
			if (u.mobile != null) {
				o.put("mobile", u.mobile);
			}
			if (u.announce != null) {
				o.put("announce", u.announce);
			}
			return ok(o);
		} else if (path.equals("/user/profileUpdate.do")) {
			return profileUpdate(u, p);
		} else if (path.equals("/user/cusAvatorUpdate.do")) {
			Upload f = up.get("avatar");
			if (u.cusiconUnlock != 1) {
				return error("请先在商店解锁自定义头像");
			} else if (f == null || f.data.length == 0) {
				return error("没有收到头像文件");
			}
			String ext = f.filename.matches(".*\\.(png|jpg|jpeg)") ? f.filename.substring(f.filename.lastIndexOf('.')) : ".jpg";
			String file = "u" + u.userid + "_" + (++uploads) + ext;
			avatars.put(file, f.data);
			u.icon = -1;
			u.cusIcon = file;
			return ok(new JSONObject().put("cusicon", file));
		} else if (path.equals("/uploadMediaFile.do")) {
			Upload f = up.get("mFile");
			if (f == null || f.data.length == 0) {
				return error("没有收到语音文件");
			}
			String file = "voice_" + u.userid + "_" + (++uploads) + ".amr";
			files.put(file, f.data);
			return ok(new JSONObject().put("file", base + "/files/" + file));
		} else if (path.equals("/user/getAwards.do")) {
			int id = intParam(p, "awardid", 0);
			if (id < 1 || id > 3) {
				return error("没有这个奖励");
			} else if (u.awards.contains(id)) {
				return error("您已经领取过这个奖励了");
			} else if (streak(u) < AWARD_DAYS[id]) {
				return error("连续登录" + AWARD_DAYS[id] + "天才能领取");
			}
			u.awards.add(id);
			u.coins += AWARD_COINS[id];
			return ok(new JSONObject().put("coins", u.coins));
		} else if (path.equals("/market/buyTool.do")) {
			return buyTool(u, p.get("toolname"), intParam(p, "num", 0));
		} else if (path.equals("/market/getUserTool.do")) {
			return ok(tools(u));
		} else if (path.equals("/market/useHelp.do")) {
			int n = u.tools.containsKey("锦囊妙计") ? u.tools.get("锦囊妙计") : 0;
			if (n <= 0) {
				return error("锦囊妙计已用完，请去商店购买");
			}
			u.tools.put("锦囊妙计", n - 1);
			return ok(new JSONObject().put("num", n - 1));
		} else if (path.equals("/market/share.do")) {
			String way = p.get("shareway");
			String key = u.userid + "|" + way + "|" + today();
			if (way == null || way.isEmpty()) {
				return error("分享方式不能为空");
			} else if (sharesDone.contains(key)) {
				return error("今天已通过" + way + "分享过了，明天再来吧");
			}
			sharesDone.add(key);
			u.shares++;
			u.coins += SHARE_BONUS;
			return ok(new JSONObject().put("bonus", SHARE_BONUS).put("coins", u.coins));
		} else if (path.equals("/market/tjjb.do")) {
			int jb = intParam(p, "jb", 0);
			if (jb <= 0) {
				return error("金币数无效");
			}
			u.coins += jb;
			return ok(new JSONObject().put("bonus", jb).put("coins", u.coins));
		} else if (path.equals("/checkOrder.do")) {
			// Coins are credited only for an order the payment provider reports paid; none does here.
			return new JSONObject().put("code", "unpaid").put("msg", "订单" + p.get("bookno") + "尚未支付");
		} else if (path.equals("/question/getBatchQuestion.do")) {
			JSONArray a = new JSONArray();
			List<Integer> ids = new ArrayList<Integer>();
			for (QuestionBank.Question q : QuestionBank.batch(10, random)) {
				a.put(question(q));
				ids.add(q.id);
			}
			singleBatch.put(u.userid, ids);
			return ok(a);
		} else if (path.equals("/question/verfiyQAnswer.do")) {
			QuestionBank.Question q = QuestionBank.byId(intParam(p, "qid", 0));
			List<Integer> ids = singleBatch.get(u.userid);
			if (q == null || ids == null || !ids.contains(q.id)) {
				return error("这道题已经答过了");
			} else if (!q.isRight(p.get("answer"))) {
				return error("答案不对");
			}
			ids.remove(Integer.valueOf(q.id));
			int level = u.level();
			u.score++;
			u.rightCount++;
			return u.level() > level ? ok(new JSONObject().put("name", u.title())) : ok(null);
		} else if (path.equals("/user/buyTicket.do") || path.startsWith("/awardsques/")) {
			return AwardsQuiz.answer(path, u, p);
		}
		return null;
	}

	static JSONObject profileUpdate(Users.User u, Map<String, String> p) throws JSONException {
		String v;
		if ((v = p.get("announce")) != null) {
			if (v.trim().isEmpty()) {
				return error("挑战宣言不能为空");
			}
			u.announce = v;
		} else if ((v = p.get("mobile")) != null) {
			if (!v.matches("1\\d{10}")) {
				return error("请输入11位手机号码");
			}
			u.mobile = v;
		} else if ((v = p.get("nickname")) != null) {
			if (u.nicknameChanged) {
				return error("昵称只能修改一次");
			} else if (v.trim().isEmpty() || v.length() > 10) {
				return error("昵称须为1到10个字");
			}
			u.nickname = v;
			u.nicknameChanged = true;
		} else if ((v = p.get("icon")) != null) {
			int icon = intParam(p, "icon", -2);
			if (icon == -1 && u.cusIcon == null) {
				return error("请先上传自定义头像");
			} else if (icon < -1 || icon > 7) {
				return error("没有这个头像");
			}
			u.icon = icon;
		} else {
			return error("没有要修改的内容");
		}
		return ok(null);
	}

	static JSONObject buyTool(Users.User u, String tool, int num) throws JSONException {
		int price = "锦囊妙计".equals(tool) ? PRICE_HELP : "双倍护符".equals(tool) ? PRICE_DOUBLE
				: "自定义头像".equals(tool) ? PRICE_CUSICON : 0;
		if (price == 0 || num < 1 || num > 100 || ("自定义头像".equals(tool) && num != 1)) {
			return error("没有这个商品");
		} else if ("自定义头像".equals(tool) && u.cusiconUnlock == 1) {
			return error("已经解锁");
		} else if (u.coins < price * num) {
			return error("金币不足，还差" + (price * num - u.coins) + "枚金币");
		}
		u.coins -= price * num;
		u.purchases++;
		JSONObject o = new JSONObject().put("newcoins", u.coins);
		if ("自定义头像".equals(tool)) {
			u.cusiconUnlock = 1;
			return ok(o);
		}
		int n = (u.tools.containsKey(tool) ? u.tools.get(tool) : 0) + num;
		u.tools.put(tool, n);
		return ok(o.put("newnum", n));
	}

	/** The fields the rank list, member list and profile have in common. */
	static JSONObject member(Users.User u) throws JSONException {
		JSONObject o = new JSONObject().put("userid", u.userid).put("nickname", u.nickname)
				.put("score", u.score).put("level", u.level()).put("title", u.title()).put("icon", u.icon);
		return u.cusIcon == null ? o : o.put("cusIcon", u.cusIcon);
	}

	static JSONArray tools(Users.User u) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> e : u.tools.entrySet()) {
			a.put(new JSONObject().put("pname", e.getKey()).put("num", e.getValue()));
		}
		return a;
	}

	static JSONObject question(QuestionBank.Question q) throws JSONException {
		JSONObject o = new JSONObject().put("id", q.id).put("type", q.type).put("content", q.content)
				.put("answerKeys", new JSONArray(QuestionBank.answerKeys(q, random)))
				.put("answerVal", q.answerVal());
		return q.url == null ? o : o.put("url", q.url);
	}

	static JSONObject task(int i) throws JSONException {
		return new JSONObject().put("id", i + 1).put("medalName", TASKS[i][0])
				.put("medalIcon", "medal_" + (i + 1) + ".png").put("description", TASKS[i][1])
				.put("requireNum", Integer.parseInt(TASKS[i][2])).put("value", Integer.parseInt(TASKS[i][3]));
	}

	static int progress(Users.User u, int task) {
		switch (task) {
		case 0:
		case 1:
			return u.loginDays.size();
		case 2:
		case 3:
			return u.rightCount;
		case 4:
		case 5:
			return u.wincount;
		case 6:
			return u.purchases;
		default:
			return u.shares;
		}
	}

	static int accomplish(Users.User u) {
		int total = 0;
		for (int i = 0; i < TASKS.length; i++) {
			if (progress(u, i) >= Integer.parseInt(TASKS[i][2])) {
				total += Integer.parseInt(TASKS[i][3]);
			}
		}
		return total;
	}

	/** Days in a row with a login, ending today. */
	static int streak(Users.User u) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		int n = 0;
		while (u.loginDays.contains(f.format(c.getTime()))) {
			n++;
			c.add(Calendar.DATE, -1);
		}
		return n;
	}
}
