/*
 * Binds a JSON array of member records to rows showing nickname, score, level, title, avatar and a
 * fight button. Data comes in through setData and is empty until then. Clicks on the fight button
 * go to the listener given to setFightListener, which can read the row position from the button's
 * tag. Rows are recycled, and a ViewHolder kept in each row's tag avoids repeated view lookups.
 * The current user's nickname is drawn in gold by comparing each userid with GlobalVar.userId.
 */
package com.dorriro.onlineanswer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.util.GlobalVar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembsAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Empty at first, so getCount is 0 until setData runs.
	 */
	JSONArray array = new JSONArray();
	LayoutInflater inflater;
	OnClickListener listener;
	
	public MembsAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void setFightListener(OnClickListener listener) {
		this.listener = listener;
	}
	
	public void setData(JSONArray data) {
		this.array = data;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		try {
			return array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		try {
			// The item id is the member's userid, or 0 when that key is missing.
			return getItem(position).getInt("userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vHolder;
		
		// A row is inflated only when no recycled view is offered; its holder is then stored in
		// the tag for later reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.memb_list_item, null);
			vHolder = new ViewHolder();
			vHolder.avatorV = (ImageView) view.findViewById(R.id.avator);
			vHolder.usernameV = (TextView) view.findViewById(R.id.username);
			vHolder.scoreV = (TextView) view.findViewById(R.id.score);
			vHolder.titleV = (TextView) view.findViewById(R.id.title);
			vHolder.levelV = (TextView) view.findViewById(R.id.level);
			vHolder.fightV = (TextView) view.findViewById(R.id.fight);
			view.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) view.getTag();
		}
		
		// The position is re-tagged on every bind because a recycled button may have belonged to
		// another member; the fight listener reads this tag to know which row was clicked.
		vHolder.fightV.setTag(position);
		vHolder.fightV.setOnClickListener(listener);
				
		try {
			JSONObject item = getItem(position);
			int userId = item.getInt("userid");
			// Both branches set a color because a recycled row may still carry the gold color from
			// an earlier binding.
			if (userId == GlobalVar.userId) {
				vHolder.usernameV.setTextColor(mContext.getResources().getColor(R.color.golden));
			} else {
				vHolder.usernameV.setTextColor(mContext.getResources().getColor(R.color.white));
			}
			vHolder.usernameV.setText(item.getString("nickname"));
			// A score of 120 shows as "智力:120".
			vHolder.scoreV.setText("智力:" + item.getInt("score"));
			vHolder.levelV.setText("Lv" + item.getString("level"));
			vHolder.titleV.setText(item.getString("title"));

			// check whether has custom avatar
			int icon = item.getInt("icon");
			// An icon of -1 means a custom avatar, loaded asynchronously by Universal Image Loader
			// from URL_AVATAR_PATH followed by cusIcon; any other value picks a built-in avatar.
			if (icon != -1) {
				vHolder.avatorV.setImageBitmap(ImgResManager.getAvatar(icon));
			} else {
				String url = RequestFactory.URL_AVATAR_PATH + item.getString("cusIcon");
				ImageLoader.getInstance().displayImage(url, vHolder.avatorV);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Holds the child views of one row so that findViewById runs only when the row is first
	 * inflated.
	 */
	class ViewHolder {
		ImageView avatorV;
		TextView usernameV;
		TextView scoreV;
		TextView titleV;
		TextView levelV;
		TextView fightV;
	}

}
