/*
 * Stand-in for the BXPay billing SDK, which no registry serves: the payment result callback.
 */
package com.bx.pay.backinf;

import java.util.Map;

public interface PayCallback {
	void pay(Map result);
}
