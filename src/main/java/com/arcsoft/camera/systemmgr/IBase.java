package com.arcsoft.camera.systemmgr;

/**
 * Receives notices from camera widgets.
 */
public interface IBase {
	/** SwitchAnimation's notices: the panels have closed over the preview, or opened. */
	int MSG_PANELS_CLOSED = 0x702004F;
	int MSG_PANELS_OPENED = 0x7020050;

	void onNotify(int msg, Object arg);
}
