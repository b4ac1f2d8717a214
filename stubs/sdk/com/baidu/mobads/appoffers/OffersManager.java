/*
 * Stand-in for the Baidu offer wall SDK, which no registry serves: no offers can be done here, so
 * the points stay 0 and the listener is never told of a change.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;

public class OffersManager {

	public static void setPointsChangeListener(PointsChangeListener listener) {
	}

	public static int getPoints(Context context) {
		return 0;
	}
}
