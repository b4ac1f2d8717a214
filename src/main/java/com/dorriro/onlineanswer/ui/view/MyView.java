package com.dorriro.onlineanswer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Test view of ExplorerTestActivity: fills the screen and writes its own size in the middle.
 */
public class MyView extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyView(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		canvas.drawText(getWidth() + " x " + getHeight(), getWidth() / 2, getHeight() / 2, paint);
	}
}
