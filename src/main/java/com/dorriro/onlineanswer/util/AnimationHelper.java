/*
 * Plays the app's show and hide animations on a view, loaded from anim resources or the platform's
 * slide-out animation. Sequences chain through an end listener: the first animation's
 * onAnimationEnd starts the next one. Every hiding path goes through startThenHide, which sets the
 * view to GONE once its animation ends and then runs an optional callback. Entry animations make
 * the view VISIBLE before starting, so it is seen from the first frame.
 */
package com.dorriro.onlineanswer.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.ui.onDismissCallback;

/**
 * 常用的显示/消失动画
 */
public class AnimationHelper {

	/** 向左滑出并隐藏 */
	public static void pushLeft(View v, Context context) {
		// makeOutAnimation with false gives the platform's slide-out toward the left.
		startThenHide(v, AnimationUtils.makeOutAnimation(context, false), null);
	}

	/** 显示提示条: 落下, 停留, 淡出后隐藏 */
	public static void inAndOutAnimation(final View v, final Context context) {
		v.setVisibility(View.VISIBLE);
		Animation showAnim = AnimationUtils.loadAnimation(context, R.anim.tool_showup);
		showAnim.setAnimationListener(new EndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Starts only when the drop-in has ended, so the view stays up through it and then
				// fades out and disappears.
				startThenHide(v, AnimationUtils.loadAnimation(context, R.anim.long_dismiss), null);
			}
		});
		v.startAnimation(showAnim);
	}

	/** 淡出; the view keeps its place and shows again with its next animation */
	public static void toggleDismiss(View v, Activity activity) {
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.dismiss_anim);
		// Without fill-after the view would jump back to full opacity when the fade ends, since
		// this path never hides it.
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/** 淡出并隐藏, then tells the callback */
	public static void toggleDismiss(View v, Activity activity, onDismissCallback callback) {
		startThenHide(v, AnimationUtils.loadAnimation(activity, R.anim.dismiss_anim), callback);
	}

	/** 显示: 放大后恢复原大小 */
	public static void enlargeShowUp(final View v, final Context context) {
		v.setVisibility(View.VISIBLE);
		Animation enlarge = AnimationUtils.loadAnimation(context, R.anim.shield_enlarge);
		enlarge.setAnimationListener(new EndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Second half of the pop: the view shrinks back to normal size and stays visible.
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shield_to_normal));
			}
		});
		v.startAnimation(enlarge);
	}

	/** 放大弹出, 停留后淡出并隐藏 */
	public static void enlargeAndDismiss(final View v, final Activity activity) {
		v.setVisibility(View.VISIBLE);
		Animation enlarge = AnimationUtils.loadAnimation(activity, R.anim.shield_enlarge);
		enlarge.setAnimationListener(new EndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				startThenHide(v, AnimationUtils.loadAnimation(activity, R.anim.long_dismiss), null);
			}
		});
		v.startAnimation(enlarge);
	}

	/**
	 * Replaces any listener already set on anim. The callback runs after the view is GONE, so it
	 * sees the view already hidden.
	 */
	private static void startThenHide(final View v, Animation anim, final onDismissCallback callback) {
		anim.setAnimationListener(new EndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				if (callback != null) {
					callback.onDismiss();
				}
			}
		});
		v.startAnimation(anim);
	}

	/**
	 * Empty start and repeat handlers, so the anonymous listeners here only need to override
	 * onAnimationEnd.
	 */
	private static abstract class EndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
