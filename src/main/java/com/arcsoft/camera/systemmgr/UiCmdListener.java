package com.arcsoft.camera.systemmgr;

/**
 * Receives the commands that camera widgets send.
 */
public interface UiCmdListener {
	/** PreviewTopBar's front/back button sends these two, in this order. */
	int CMD_CLOSE_PANELS = 0x702004B;
	int CMD_SWITCH_SENSOR = 0x7020047;

	void onUiCmd(int cmd, Object arg);
}
