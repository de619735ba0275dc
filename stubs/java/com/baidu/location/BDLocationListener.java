/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which cannot be had here: the listener of fixes.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
