/*
 * Supplies the built-in avatar bitmaps as selectable cells and marks one of them as chosen.
 * setCheckedIndex moves the mark and redraws. getView shows the select_tip view only at the
 * checked position, and getCheckedIndex lets the caller read the choice back.
 */
package com.dorriro.onlineanswer.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;

public class AvatarAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Loaded once when the adapter is created, so the number of cells stays fixed for the
	 * adapter's lifetime.
	 */
	Bitmap[] sysAvts = ImgResManager.getAvatorList();
	/**
	 * The first avatar is marked until setCheckedIndex is called.
	 */
	int checkedIndex = 0;

	public AvatarAdapter(Context context) {
		mContext = context;
	}

	public void setCheckedIndex(int index) {
		checkedIndex = index;
		notifyDataSetChanged();
	}

	public int getCheckedIndex() {
		return checkedIndex;
	}

	@Override
	public int getCount() {
		return sysAvts.length;
	}

	@Override
	public Object getItem(int position) {
		return sysAvts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView avt;
		View view = LayoutInflater.from(mContext).inflate(R.layout.select_avatar_item, null);
		avt = (ImageView) view.findViewById(R.id.avatar);
		avt.setImageBitmap(sysAvts[position]);
		if (checkedIndex == position) {
			view.findViewById(R.id.select_tip).setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, rather than GONE, keeps the tip's space, so checked and unchecked cells
			// keep the same size.
			view.findViewById(R.id.select_tip).setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
