/*
 * Callback for a tap on a member's bubble icon.
 */
package com.dorriro.onlineanswer.ui;

import com.dorriro.onlineanswer.ui.component.MembBubbleIcon;

public interface OnMembIcClickListener {
   public void onMembIconClick(MembBubbleIcon icon);
}
