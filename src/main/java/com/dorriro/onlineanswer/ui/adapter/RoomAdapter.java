/*
 * Shows a list of Room objects as rows with the room id, the owner, an avatar and a status label.
 * refreshData swaps in a new list and redraws. getView recycles rows through a ViewHolder stored
 * in the view tag. Rooms without an owner have their content frame hidden. The status is compared
 * with RoomListActivity.State.RUNNING to choose between the "正在比赛" label in black and the "点击加入"
 * label in blue.
 */
package com.dorriro.onlineanswer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.ui.RoomListActivity;
import com.dorriro.onlineanswer.ui.vo.Room;

import java.util.List;

/**
 * @desc: 房间试图的adapter
 */
public class RoomAdapter extends BaseAdapter {

	Context mContext;
	private int size = 0;
	private LayoutInflater inflater;
	private List<Room> data;

	/**
	 * getCount reports the size read here, and again by refreshData, from data.
	 */
	public RoomAdapter(Context context, List<Room> data) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
		size = data.size();
	}

	public void refreshData(List<Room> data) {
		this.data = data;
		size = data.size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		Room room = data.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.room_item, null);
			viewHolder.roomItemLl = (FrameLayout) view
					.findViewById(R.id.room_item_ll);
			viewHolder.roomName = (TextView) view
					.findViewById(R.id.room_name_tx);
			viewHolder.roomOwner = (TextView) view
					.findViewById(R.id.room_owner_tx);
			viewHolder.roomStatus = (TextView) view
					.findViewById(R.id.room_status_tx);
			viewHolder.avatarV = (ImageView) view.findViewById(R.id.icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		// The frame is made visible again explicitly because a recycled row may have been hidden
		// for an ownerless room.
		if (room.getOwner() == null) {
			viewHolder.roomItemLl.setVisibility(View.GONE);
		} else {
			viewHolder.roomItemLl.setVisibility(View.VISIBLE);
		}

		// The id is shown through string concatenation, so id 7 shows as "7".
		viewHolder.roomName.setText("" + room.getId());
		viewHolder.roomOwner.setText("" + room.getOwner());
		// A non-negative icon picks a built-in avatar, so icon 3 gives ImgResManager.getAvatar(3);
		// a negative icon loads URL_AVATAR_PATH followed by cusIcon asynchronously.
		if (room.getIcon() >= 0) {
			viewHolder.avatarV.setImageBitmap(ImgResManager
					.getAvatar(room.getIcon()));
		} else {
			String url = RequestFactory.URL_AVATAR_PATH
					+ room.getCusIcon();
			ImageLoader.getInstance().displayImage(url, viewHolder.avatarV);
		}
		// Both branches set text and color so that a recycled row never keeps the previous room's
		// status.
		if (room.getStatus() == RoomListActivity.State.RUNNING.value) {
			viewHolder.roomStatus.setText("正在比赛");
			viewHolder.roomStatus.setTextColor(mContext.getResources().getColor(R.color.black));
		} else {
			viewHolder.roomStatus.setText("点击加入");
			viewHolder.roomStatus.setTextColor(mContext.getResources().getColor(R.color.text_blue));
		}
		return view;
	}

	/**
	 * Holds the child views of one room row so that lookups happen only when the row is first
	 * inflated.
	 */
	class ViewHolder {
		public FrameLayout roomItemLl;
		public TextView roomName;
		public ImageView avatarV;
		public TextView roomOwner;
		public TextView roomStatus;
	}

}
