/*
 * Stand-in for the WeChat open SDK, which no registry serves: the callback the app implements
 * (never called, nothing is sent).
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
