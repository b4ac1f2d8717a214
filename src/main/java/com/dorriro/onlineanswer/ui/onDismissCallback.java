/*
 * Callback with a single no-argument method, invoked on dismissal.
 */
package com.dorriro.onlineanswer.ui;

public interface onDismissCallback {
	public void onDismiss();
}
