package com.dorriro.onlineanswer.ui;

import com.dorriro.onlineanswer.ui.component.MembBubbleIcon;

public interface ToolEffectInterface {
	
	/** 攻击动画（爆炸效果）
	 * @param srcIcon 攻击者
	 * @param tarIcon 被攻击者
	 * @param toolId 道具索引
	 * */
	public void onStageAttack(MembBubbleIcon srcIcon, 
			MembBubbleIcon tarIcon, int toolId, int newLife, String toolUserName);
	
	/** 显示提示（左右滑动）
	 * @param toolId　道具索引
	 * */
	public void showToolTip(int toolId, String toolUserName);
}
