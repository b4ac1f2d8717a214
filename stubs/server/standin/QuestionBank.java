/*
 * Stand-in for the game's back end (not this product's server): the question bank shared by the
 * stand-in web and game servers, read from questions.txt beside this file. Answers travel as
 * WordMixer.mix(answer), the app's own wire encoding, and are checked here against the bank.
 */
package standin;

import com.dorriro.onlineanswer.util.WordMixer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class QuestionBank {
	/** Number of answer keys the app's 4x4 grid shows. */
	public static final int KEY_COUNT = 16;

	public static final class Question {
		public final int id;
		public final int type;
		public final String content;
		/** Picture file name under /files/, or null unless type is 3. */
		public final String url;
		public final String answer;

		Question(int id, int type, String content, String url, String answer) {
			this.id = id;
			this.type = type;
			this.content = content;
			this.url = url;
			this.answer = answer;
		}

		public String answerVal() {
			return WordMixer.mix(answer);
		}

		public boolean isRight(String given) {
			return answer.equals(given);
		}
	}

	private static final Map<Integer, Question> questions = load();

	private QuestionBank() {
	}

	private static Map<Integer, Question> load() {
		Map<Integer, Question> map = new LinkedHashMap<Integer, Question>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				QuestionBank.class.getResourceAsStream("questions.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				Question q = new Question(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2],
						f[3].isEmpty() ? null : f[3], f[4]);
				map.put(q.id, q);
			}
		} catch (IOException e) {
			throw new IllegalStateException("questions.txt unreadable", e);
		}
		return map;
	}

	public static List<Question> all() {
		return new ArrayList<Question>(questions.values());
	}

	/** Null when the bank has no such question. */
	public static Question byId(int id) {
		return questions.get(id);
	}

	/** n different questions in random order. */
	public static List<Question> batch(int n, Random random) {
		List<Question> list = all();
		Collections.shuffle(list, random);
		return list.subList(0, Math.min(n, list.size()));
	}

	/** Exactly 16 one-character keys: the answer's characters, then others from the bank, shuffled. */
	public static List<String> answerKeys(Question q, Random random) {
		Set<String> keys = new LinkedHashSet<String>();
		for (char c : q.answer.toCharArray()) {
			keys.add(String.valueOf(c));
		}
		List<Question> others = all();
		Collections.shuffle(others, random);
		for (Question other : others) {
			for (char c : other.answer.toCharArray()) {
				if (keys.size() < KEY_COUNT) {
					keys.add(String.valueOf(c));
				}
			}
		}
		List<String> list = new ArrayList<String>(keys);
		Collections.shuffle(list, random);
		return list;
	}
}
