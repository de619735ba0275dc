package com.arcsoft.camera.systemmgr;

/**
 * Receives notices from camera widgets, such as 0x702004F and 0x7020050 when SwitchAnimation has
 * closed or opened.
 */
public interface IBase {
	void onNotify(int msg, Object arg);
}
