/*
 * Callback that receives a new volume value.
 */
package com.dorriro.onlineanswer.ui;

public interface OnVolumeChangeListener {
    void onVolumeChange(int volume);
}
