/*
 * Lets the user choose a built-in avatar from a grid or a custom image, and returns the choice to
 * the calling activity. isCusIcon and the adapter's checked index are the shared state, and they
 * stay mutually exclusive: choosing a grid cell clears the custom mark, and checkCusIcon clears
 * the grid selection. Uploading goes through ImageCapturer, which needs onActivityResult forwarded
 * to it. The finish button packs the choice into the result intent.
 */
package com.dorriro.onlineanswer.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.ui.adapter.AvatarAdapter;
import com.dorriro.onlineanswer.ui.component.ImageCapturer;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.io.File;

/**
 * 选头像 
 */
public class SelectAvatarActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Sentinel index meaning no built-in avatar is checked; it also marks a custom avatar as
	 * selected when passed in.
	 */
	public static final int SYSTEM_AVATOR_NO = -1;
	
	GridView systemAvatarV;
	AvatarAdapter mAdapter;
	TextView cusSelectedV;
	ImageView cusAvatarV;
	
	ImageCapturer mImageCap;
	
	String avatarName;
	File avatarFile;
	boolean canUpload;//是否能上传
	
	boolean isCusIcon = false;//判断是否是自定义头像   
	
	@Override
	public void initView() {
		setContentView(R.layout.select_avatar);
		cusSelectedV = (TextView)findViewById(R.id.cus_selected);
		systemAvatarV = (GridView)findViewById(R.id.avatar_grid);
		cusAvatarV = (ImageView)findViewById(R.id.avatar);
		
		mAdapter = new AvatarAdapter(this);
		// A missing "avatarIndex" extra defaults to the sentinel, so the screen opens with the
		// custom avatar marked.
		int avatarIndex = getIntent().getIntExtra("avatarIndex", SYSTEM_AVATOR_NO);
		if(avatarIndex == SYSTEM_AVATOR_NO){
			isCusIcon = true;
			cusSelectedV.setVisibility(View.VISIBLE);
		}
		avatarName = getIntent().getStringExtra("cusIcon");
		//初始化自定义头像   
		if(avatarName != null){
			ImageLoader.getInstance().displayImage(RequestFactory.URL_AVATAR_PATH + avatarName, cusAvatarV);
		}
		
		mAdapter.setCheckedIndex(avatarIndex);
		
		systemAvatarV.setAdapter(mAdapter);
		systemAvatarV.setOnItemClickListener(this);
		listenClickOnView(R.id.finish);
		listenClickOnView(R.id.upload);
		listenClickOnView(R.id.avatar);
		listenClickOnView(R.id.top_close);
		
		// Upload is allowed only when "cusiconUnlock" is greater than 0; the default 0 keeps it
		// locked.
		canUpload = 0 < getIntent().getIntExtra("cusiconUnlock", 0);
		
		mImageCap = new ImageCapturer(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_close:
			finish();
			break;
		case R.id.avatar:
			checkCusIcon();
			break;
		case R.id.upload:
			if(!canUpload){
				ToastUtil.toast("Sorry, 请先到商店中开启自定义头像功能。");
				return;
			}
			//弹出选择控件  
			mImageCap.startCapture(new ImageCapturer.CaptureResultCallback() {
				
				@Override
				public void onResult(File tempFile) {
					//上传后
					avatarFile = tempFile;
				}
				
				@Override
				public void onResult(Bitmap bitmap) {
					//点击后
					cusAvatarV.setImageBitmap(bitmap);
					checkCusIcon();
				}
			});
			
			break;
		case R.id.finish:
			Intent intent = new Intent();
			intent.putExtra("isCusIcon", isCusIcon);
			intent.putExtra("avatarIndex", mAdapter.getCheckedIndex());
			// The path is returned only for a newly captured file; an existing server icon alone
			// returns only isCusIcon true.
			if(isCusIcon && avatarFile != null){
				//自定义头像选定
				intent.putExtra("cusIconPath", avatarFile.getAbsolutePath());
			}
			//返回到上个页面 ----房间或商店 
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
		
	}

	/**
	 * 点击自定义头像  
	 */
	private void checkCusIcon(){
		// Custom can be selected only if a server icon name or a captured file exists.
		if(avatarName == null && avatarFile == null){
			ToastUtil.toast("头像尚未上传");
			return;
		}
		if(!isCusIcon){
			isCusIcon = true;
			cusSelectedV.setVisibility(View.VISIBLE);
			//清除之前的选中的头像 
			mAdapter.setCheckedIndex(SYSTEM_AVATOR_NO);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//选择适配器中的头像索引
		mAdapter.setCheckedIndex(position);
		isCusIcon = false;
		if(cusSelectedV.getVisibility() == View.VISIBLE){
			cusSelectedV.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so ImageCapturer can handle results through onCaptureResult.
		mImageCap.onCaptureResult(requestCode, resultCode, data);
	}
}
