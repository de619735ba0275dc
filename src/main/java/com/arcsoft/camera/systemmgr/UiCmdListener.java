package com.arcsoft.camera.systemmgr;

/**
 * Receives the commands that camera widgets send, such as 0x702004B and 0x7020047 from
 * PreviewTopBar's front/back button.
 */
public interface UiCmdListener {
	void onUiCmd(int cmd, Object arg);
}
