/*
 * Turns plain text into a SpannableString in which every regex match is covered by the cloud
 * drawable. The matched characters are drawn as that picture instead of as text.
 */
package com.dorriro.onlineanswer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.dorriro.onlineanswer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 魔术戏法: every match of regex in the question text is drawn as a picture.
 */
public class ExpressionUtil {

	public static SpannableString getExpressionString(Context context, String content, String regex) {
		SpannableString sps = new SpannableString(content);
		// 28 dp in pixels: on a screen of density 2.0 each picture is 56 x 56.
		int size = (int) (28 * context.getResources().getDisplayMetrics().density);
		Matcher m = Pattern.compile(regex).matcher(content);
		while (m.find()) {
			// Fetched once per match so each span gets its own Drawable instance with its own
			// bounds.
			Drawable d = context.getResources().getDrawable(R.drawable.cloud);
			d.setBounds(0, 0, size, size);
			sps.setSpan(new ImageSpan(d), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sps;
	}
}
