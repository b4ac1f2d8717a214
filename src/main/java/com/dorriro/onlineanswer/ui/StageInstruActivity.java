/*
 * Shows a three-page game guide in a ViewPager. Each page is a plain View with a drawable
 * background, held in viewList, which the inline PagerAdapter adds to and removes from the
 * container. onPageSelected highlights the matching dot, changes the label and shows the start
 * button only on the last page. Tapping start finishes the activity.
 */
package com.dorriro.onlineanswer.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorriro.onlineanswer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏操作指南
 */
public class StageInstruActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	ViewPager vPager;
	/**
	 * Page views in display order; the adapter's count and positions come from this list.
	 */
	List<View> viewList = new ArrayList<View>();
	
	TextView dot1V;
	TextView dot2V;
	TextView dot3V;
	TextView labelV;
	TextView startV;
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.start){
			finish();
		}	
	}

	@Override
	public void initView() {
		setContentView(R.layout.stage_instruc);
		vPager = (ViewPager)findViewById(R.id.viewpager);
		
		View stage1 = new View(this);
		stage1.setBackgroundResource(R.drawable.stage1_new);
		viewList.add(stage1);
		
		View stage2 = new View(this);
		stage2.setBackgroundResource(R.drawable.stage2_new);
		viewList.add(stage2);
		
		View stage3 = new View(this);
		stage3.setBackgroundResource(R.drawable.stage3_new);
		viewList.add(stage3);
		
		vPager.setAdapter(pagerAdapter);
		vPager.setOnPageChangeListener(this);
		
		dot1V = (TextView)findViewById(R.id.dot1);
		dot2V = (TextView)findViewById(R.id.dot2);
		dot3V = (TextView)findViewById(R.id.dot3);
		startV = (TextView)findViewById(R.id.start);
		// Hidden at first because the guide opens on page 0; onPageSelected shows it on page 2.
		startV.setVisibility(View.INVISIBLE);
		startV.setOnClickListener(this);
		
		labelV = (TextView)findViewById(R.id.title);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	/**
	 * Positions 0 to 2 match the three views; any other position changes nothing.
	 */
	@Override
	public void onPageSelected(int position) {
		if(position == 0){
			dot1V.setBackgroundResource(R.drawable.yellow_ball);
			dot2V.setBackgroundResource(R.drawable.d_write);
			dot3V.setBackgroundResource(R.drawable.d_write);
			startV.setVisibility(View.INVISIBLE);
			labelV.setText(">>>第一步：答题，请看以下操作说明");
		}else if(position == 1){
			dot1V.setBackgroundResource(R.drawable.d_write);
			dot2V.setBackgroundResource(R.drawable.yellow_ball);
			dot3V.setBackgroundResource(R.drawable.d_write);
			startV.setVisibility(View.INVISIBLE);
			labelV.setText(">>>第二步：答题正确获得能量点后攻击对方");
		}else if(position == 2){
			dot1V.setBackgroundResource(R.drawable.d_write);
			dot2V.setBackgroundResource(R.drawable.d_write);
			dot3V.setBackgroundResource(R.drawable.yellow_ball);
			startV.setVisibility(View.VISIBLE);
			labelV.setText(">>>以一方生命为0时结束游戏");
		}
	}

	/**
	 * The pages themselves serve as the keys, so instantiateItem returns the view and
	 * isViewFromObject compares by identity.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return viewList.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the stored view for that position; the same view object is added again if
			// the page comes back.
			container.removeView(viewList.get(position));
		}


		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	};
}
