/*
 * Gives TextViews the rounded bold font from the app assets; both methods do the same thing and
 * load a new Typeface through GlobalVar.appContext on every call.
 */
package com.dorriro.onlineanswer.logic;

import android.graphics.Typeface;
import android.widget.TextView;

import com.dorriro.onlineanswer.util.GlobalVar;

public class FontManager {

	/**
	 * for english number
	 */
	public static void applyFont(TextView tv) {
		Typeface typeFace = Typeface.createFromAsset(
				GlobalVar.appContext.getAssets(), "fonts/Arial Rounded MT Bold.ttf");
		tv.setTypeface(typeFace);
	}
	
	public static void applyNumberFont(TextView tv) {
		Typeface typeFace = Typeface.createFromAsset(
				GlobalVar.appContext.getAssets(), "fonts/Arial Rounded MT Bold.ttf");
		tv.setTypeface(typeFace);
	}
}
