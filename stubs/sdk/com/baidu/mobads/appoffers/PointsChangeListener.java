/*
 * Stand-in for the Baidu offer wall SDK, which no registry serves: the points listener the app
 * implements (never called, the points stay 0).
 */
package com.baidu.mobads.appoffers;

public interface PointsChangeListener {
	void onPointsChanged(int newPoints);
}
