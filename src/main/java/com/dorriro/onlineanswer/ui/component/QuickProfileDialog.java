/*
 * Shows a dialog with a user's avatar, nickname, level, title and a grid of earned medals.
 * `setUserData` fills the text and picks the avatar source. It then shows achievements stored on
 * the User or, when there are none yet, fetches them by user id and stores the result on that User
 * so a later call reuses it. Tapping a medal shows its description in a toast.
 */
package com.dorriro.onlineanswer.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.ui.vo.User;
import com.dorriro.onlineanswer.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickProfileDialog extends Dialog {
	
	private Context mContext;
	ImageView avatarV;
	TextView nameV;
	TextView titleV;
	TextView levelV;
	GridView userAchV;
	
	public QuickProfileDialog(Context context) {
		super(context,R.style.dialog);
		mContext = context;
		setContentView(R.layout.quick_profile);
		
		avatarV = (ImageView) findViewById(R.id.avatar);
		nameV = (TextView) findViewById(R.id.nickname);
		titleV = (TextView) findViewById(R.id.title);
		levelV = (TextView) findViewById(R.id.level);
		userAchV = (GridView) findViewById(R.id.user_achievement);
		
		// Width and height come from dimension resources and are written into the window's
		// attribute object.
		ViewGroup.LayoutParams lp = getWindow().getAttributes();
		lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.quick_profile_dialog_width);
		lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.quick_profile_dialog_height);
	}
	
	
	public void setUserData(final User userInfo){
		nameV.setText(userInfo.getNickname());
		levelV.setText("Lv"+userInfo.getLevel());
		titleV.setText(userInfo.getTitle());
		// An icon of -1 means a custom avatar, loaded asynchronously by Universal Image Loader
		// from the avatar path plus cusIcon. Any other value picks a bundled avatar by that icon
		// number.
		if(userInfo.getIcon()!=-1)
			avatarV.setImageBitmap(ImgResManager.getAvatar(userInfo.getIcon()));
		else{
			String url=RequestFactory.URL_AVATAR_PATH+userInfo.getCusIcon();
			ImageLoader.getInstance().displayImage(url, avatarV);
		}
		
		JSONArray achievement = userInfo.getAchievement();
		// Null means not fetched yet. An empty array is shown as an empty grid without any
		// request.
		if(achievement==null){
			RequestFactory.post(RequestFactory.URL_GET_FINISHED_TASKS,
					new RequestParams("userid",userInfo.getUserid()),
					new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(JSONObject json) {
							super.onSuccess(json);
							JSONArray data;
							try {
								data = json.getJSONArray("data");
								setAchievement(data);
								// Storing the array on the User skips the request the next time
								// this user is shown.
								userInfo.setAchievement(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
			});
		}else{
			setAchievement(achievement);
		}
	}
	
	private void setAchievement(final JSONArray data){
		userAchV.setAdapter(new MyAdapter(data));
		// The grid position given to the click listener indexes the same array the adapter shows,
		// so item pos reads the description of entry pos.
		userAchV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					String desc = data.getJSONObject(pos).getString("description");
					ToastUtil.toast(desc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	class MyAdapter extends BaseAdapter{
		/**
		 * The constructor argument replaces this array, so the empty one is only a default.
		 */
		public JSONArray data = new JSONArray();
		public MyAdapter(JSONArray data){
			this.data=data;
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// Returns null when the entry is missing or is not an object, after printing the
			// error.
			JSONObject jsonObject = null;
			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
				
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, and the click listener uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on each call, and convertView is not reused.
			View v = LayoutInflater.from(mContext).inflate(R.layout.achievement_grid_item, null);
			TextView nameV = (TextView) v.findViewById(R.id.name);
			ImageView imgV = (ImageView) v.findViewById(R.id.img);
			try {
				// Each item reads medalName for the label and medalIcon for the bitmap, and
				// `getItem` parses the entry once for each.
				nameV.setText(getItem(position).getString("medalName"));
				imgV.setImageBitmap(ImgResManager.getMedalBitmap(getItem(position).getString("medalIcon")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
		
	}

}
