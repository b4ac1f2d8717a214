/*
 * Joins the w string of every cw entry in every ws entry, in order, into one string.
 */
package com.dorriro.onlineanswer.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音听写结果 {"ws":[{"cw":[{"w":"词"}]}]} to its text.
 */
public class FlyJsonParser {

	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray cw = words.getJSONObject(i).getJSONArray("cw");
				for (int j = 0; j < cw.length(); j++) {
					text.append(cw.getJSONObject(j).getString("w"));
				}
			}
		} catch (Exception e) {
			// Any malformed or missing part gives "", dropping the words collected so far.
			return "";
		}
		return text.toString();
	}
}
