/*
 * Turns a JSON array of medal definitions into list rows, each showing the medal's name, icon,
 * description, value and a progress bar. The user's own progress arrives separately through
 * setUserData, which replaces the progress array and redraws the list. Until then that array is
 * empty, so every row shows zero progress and stays locked. For each row, getView reads the
 * definition through getItem and passes its id and requireNum to setCompleteNum, which looks for a
 * matching taskId in the user array.
 */
package com.dorriro.onlineanswer.ui.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.logic.ImgResManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchivListAdapter extends BaseAdapter {
	Context mContext;
	JSONArray data;
	/**
	 * Starts empty so the loop in setCompleteNum runs zero times before setUserData is called,
	 * giving a progress of 0 for every medal.
	 */
	JSONArray userData = new JSONArray();
	AssetManager asm;

	public AchivListAdapter(Context con, JSONArray data) {
		this.mContext = con;
		this.data = data;
		asm = mContext.getResources().getAssets();
	}
	
	public void setUserData(JSONArray data) {
		this.userData = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public JSONObject getItem(int i) {
		try {
			// Returns null when index i holds no JSON object or is out of range; the exception is
			// only printed.
			return data.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.achievement_item, null);
		TextView nameV = (TextView) view.findViewById(R.id.name);
		ImageView iconV = (ImageView) view.findViewById(R.id.icon);
		TextView descV = (TextView) view.findViewById(R.id.description);
		TextView achVal = (TextView) view.findViewById(R.id.achievement_val);
		TextView accompV = (TextView) view.findViewById(R.id.accomplish);
		JSONObject obj = getItem(i);
		ImageView lockV = (ImageView) view.findViewById(R.id.lock);

		// complete num && percent
		ProgressBar pBarV = (ProgressBar) view.findViewById(R.id.percent);
		TextView progressVal = (TextView) view.findViewById(R.id.percent_val);
		
		try {
			
			nameV.setText(obj.getString("medalName"));
			String iconName = obj.getString("medalIcon");
			
			// The icon is set only when a bitmap is found; otherwise the layout's default image
			// stays.
			Bitmap icon = ImgResManager.getMedalBitmap(iconName);
			if (icon != null) {
				iconV.setImageBitmap(icon); 
			}
			// set completeNum and return whether the medal has completed
			boolean isComplete = setCompleteNum(progressVal, pBarV, obj.getInt("id"), obj.getInt("requireNum"));
			if (isComplete) {
				// Only completed medals get their color filter cleared, the accomplish mark shown
				// and the lock hidden; other rows keep the layout's defaults.
				iconV.setColorFilter(null);
				accompV.setVisibility(View.VISIBLE);
				lockV.setVisibility(View.GONE);
			}
			
			descV.setText(obj.getString("description"));
			// A value of 20 shows as "+20".
			achVal.setText("+"+obj.getInt("value"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}
	
	/**
	 * set complete num && return whether the medal is completed  
	 * @param id - medal id
	 * @param total - total complete num of the medal
	 * @return whether the medal is completed
	 */
	private boolean setCompleteNum(TextView progressVal, ProgressBar pBar, int id, int total) {
		int completeNum = 0;
		boolean isComplete = false;
		// The maximum is set first so that the progress set below is measured against the medal's
		// required count.
		pBar.setMax(total);
		try {
			for (int i = 0; i < userData.length(); i++) {
				JSONObject obj = userData.getJSONObject(i);
				// Only the first record whose taskId matches is used; the break ends the scan
				// there.
				if (obj.getInt("taskId") == id) {
					completeNum = obj.getInt("completeNum");
					// Completion depends only on the user record having a "value" key, not on
					// completeNum reaching total, so 5 of 5 without "value" still counts as
					// incomplete.
					if (obj.has("value")) isComplete = true;
					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		pBar.setProgress(completeNum);
		// For example, 3 done of 10 required shows "3/10".
		progressVal.setText(completeNum + "/" + total);
		
		return isComplete;
	}
}
