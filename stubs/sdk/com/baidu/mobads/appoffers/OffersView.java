/*
 * Stand-in for the Baidu offer wall SDK, which no registry serves: the wall view only says that
 * there are no offers.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;
import android.widget.TextView;

public class OffersView extends TextView {

	public OffersView(Context context, boolean unused) {
		super(context);
		setPadding(40, 40, 40, 40);
		setText("暂无积分墙任务");
	}
}
