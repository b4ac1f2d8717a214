/*
 * Stand-in for the WeChat open SDK, which no registry serves: app content of a message.
 */
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject {
	public byte[] fileData;
	public String extInfo;
}
