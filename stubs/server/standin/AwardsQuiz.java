/*
 * Stand-in for the game's web server, which is not available: the prize quiz (有奖答题) of
 * WebStandIn, kept in memory. One round a day (or per WebStandIn.newAwardsRound()), the same
 * questions for every player. Free entry for players with a score in the top 100, else a ticket;
 * one start per player and round; results ranked by right answers, then by time.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AwardsQuiz {
	static final int QUESTIONS = 10, TOTAL_TIME = 600000, FREE_RANKS = 100, PRIZE_RANKS = 20, AVATAR_RANKS = 50;

	static final class Result {
		int userid, rightNum, timecost;
		String mobile;
	}

	static final class Round {
		final long roundDate = System.currentTimeMillis();
		final List<QuestionBank.Question> questions = QuestionBank.batch(QUESTIONS, WebStandIn.random);
		final Set<Integer> tickets = new HashSet<Integer>();
		final Map<Integer, Long> started = new HashMap<Integer, Long>();
		final Map<Integer, Result> results = new LinkedHashMap<Integer, Result>();

		List<Result> ranked() {
			List<Result> list = new ArrayList<Result>(results.values());
			Collections.sort(list, new Comparator<Result>() {
				public int compare(Result a, Result b) {
					return a.rightNum != b.rightNum ? b.rightNum - a.rightNum : a.timecost - b.timecost;
				}
			});
			return list;
		}
	}

	static final List<Round> rounds = new ArrayList<Round>();

	private AwardsQuiz() {
	}

	static void newRound() {
		rounds.add(new Round());
	}

	static Round current() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		if (rounds.isEmpty() || !f.format(new Date(last().roundDate)).equals(f.format(new Date()))) {
			newRound();
		}
		return last();
	}

	static Round last() {
		return rounds.get(rounds.size() - 1);
	}

	/** The latest round with results, or null. */
	static Round finished() {
		for (int i = rounds.size() - 1; i >= 0; i--) {
			if (!rounds.get(i).results.isEmpty()) {
				return rounds.get(i);
			}
		}
		return null;
	}

	static boolean admitted(Round r, Users.User u) {
		return r.tickets.contains(u.userid) || (u.score > 0 && Users.rank(u) <= FREE_RANKS);
	}

	static int position(List<Result> list, Users.User u) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).userid == u.userid) {
				return i;
			}
		}
		return -1;
	}

	static JSONObject answer(String path, Users.User u, Map<String, String> p) throws JSONException {
		Round r = current();
		boolean played = r.started.containsKey(u.userid) || r.results.containsKey(u.userid);
		if (path.equals("/awardsques/checkState.do")) {
			if (played) {
				return new JSONObject().put("code", "played").put("msg", "您已参加过本期有奖答题，请等待下一期");
			} else if (admitted(r, u)) {
				return WebStandIn.ok(null);
			}
			return new JSONObject().put("code", "pay").put("msg", "您尚未进入前" + FREE_RANKS + "名")
					.put("data", new JSONObject().put("ticket", WebStandIn.PRICE_TICKET));
		} else if (path.equals("/user/buyTicket.do")) {
			if (admitted(r, u)) {
				return WebStandIn.ok(new JSONObject().put("coins", u.coins));
			} else if (WebStandIn.intParam(p, "cost", 0) != WebStandIn.PRICE_TICKET) {
				return WebStandIn.error("门票是" + WebStandIn.PRICE_TICKET + "枚金币");
			} else if (u.coins < WebStandIn.PRICE_TICKET) {
				return WebStandIn.error("金币不足，还差" + (WebStandIn.PRICE_TICKET - u.coins) + "枚金币");
			}
			u.coins -= WebStandIn.PRICE_TICKET;
			r.tickets.add(u.userid);
			return WebStandIn.ok(new JSONObject().put("coins", u.coins));
		} else if (path.equals("/awardsques/getBatchAwardsQuestion.do")) {
			if (!admitted(r, u)) {
				return WebStandIn.error("您还没有参加本期有奖答题的资格");
			} else if (r.results.containsKey(u.userid)) {
				return WebStandIn.error("您已参加过本期有奖答题，请等待下一期");
			}
			JSONArray a = new JSONArray();
			for (QuestionBank.Question q : r.questions) {
				a.put(WebStandIn.question(q));
			}
			return WebStandIn.ok(a);
		} else if (path.equals("/awardsques/start.do")) {
			if (!admitted(r, u)) {
				return WebStandIn.error("您还没有参加本期有奖答题的资格");
			} else if (played) {
				return WebStandIn.error("每期只能答题一次，中途退出视为放弃");
			}
			r.started.put(u.userid, System.currentTimeMillis());
			return WebStandIn.ok(null);
		} else if (path.equals("/awardsques/verfiyAwardsAnswer.do")) {
			int qid = WebStandIn.intParam(p, "qid", 0);
			QuestionBank.Question q = null;
			for (QuestionBank.Question one : r.questions) {
				q = one.id == qid ? one : q;
			}
			if (!r.started.containsKey(u.userid) || r.results.containsKey(u.userid)) {
				return WebStandIn.error("本期答题没有进行中");
			} else if (q == null) {
				return WebStandIn.error("这道题不在本期题目中");
			} else if (!q.isRight(p.get("answer"))) {
				return WebStandIn.error("答案不对");
			}
			return WebStandIn.ok(null);
		} else if (path.equals("/awardsques/end.do")) {
			if (!r.started.containsKey(u.userid)) {
				return WebStandIn.error("本期答题没有进行中");
			} else if (r.results.containsKey(u.userid)) {
				return WebStandIn.error("本期成绩已经提交过了");
			}
			Result res = new Result();
			res.userid = u.userid;
			res.rightNum = Math.max(0, Math.min(WebStandIn.intParam(p, "rightnum", 0), r.questions.size()));
			res.timecost = Math.max(0, Math.min(WebStandIn.intParam(p, "timecost", TOTAL_TIME), TOTAL_TIME));
			r.results.put(u.userid, res);
			return WebStandIn.ok(null);
		}
		Round done = finished();
		List<Result> list = done == null ? new ArrayList<Result>() : done.ranked();
		int pos = position(list, u);
		if (path.equals("/awardsques/getAwardsRankList.do")) {
			if (done == null) {
				return WebStandIn.error("还没有开奖结果");
			}
			JSONArray a = new JSONArray();
			for (Result res : list) {
				Users.User m = Users.byId(res.userid);
				JSONObject o = WebStandIn.member(m).put("rightNum", res.rightNum).put("ctimecost", res.timecost)
						.put("roundDate", done.roundDate);
				a.put(res.mobile == null ? o : o.put("mobile", res.mobile));
			}
			if (pos >= PRIZE_RANKS && pos < AVATAR_RANKS) {
				u.cusiconUnlock = 1;
			}
			return WebStandIn.ok(a);
		} else if (path.equals("/awardsques/submitMobile.do")) {
			String mobile = p.get("mobile");
			if (pos < 0 || pos >= PRIZE_RANKS) {
				return WebStandIn.error("只有前" + PRIZE_RANKS + "名可以领取话费");
			} else if (mobile == null || !mobile.matches("1\\d{10}")) {
				return WebStandIn.error("请输入11位手机号码");
			}
			list.get(pos).mobile = mobile;
			return WebStandIn.ok(null);
		} else if (path.equals("/awardsques/myScore.do")) {
			JSONArray a = new JSONArray();
			for (Round one : rounds) {
				Result res = one.results.get(u.userid);
				if (res != null) {
					a.put(new JSONObject().put("roundDate", one.roundDate).put("ctimecost", res.timecost)
							.put("rightNum", res.rightNum));
				}
			}
			return WebStandIn.ok(a);
		}
		return null;
	}
}
