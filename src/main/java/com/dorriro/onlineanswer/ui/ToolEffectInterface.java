package com.dorriro.onlineanswer.ui;

import com.dorriro.onlineanswer.ui.component.MembBubbleIcon;

/**
 * toolIndex is a String in onStageAttack but an int in showToolTip.
 */
public interface ToolEffectInterface {
	
	/** 攻击动画（爆炸效果）
	 * @param srcIcon 攻击者
	 * @param tarIcon 被攻击者
	 * @param damage  伤害
	 * @param toolIndex 道具索引
	 * */
	public void onStageAttack(MembBubbleIcon srcIcon, 
			MembBubbleIcon tarIcon, int damage, int ro, String toolIndex);
	
	/** 显示提示（左右滑动）
	 * @param toolIndex　道具索引
	 * @param time　　　显示时间
	 * */
	public void showToolTip(int toolIndex, String time);
}
