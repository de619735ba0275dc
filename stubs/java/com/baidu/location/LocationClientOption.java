/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which cannot be had here: the request options.
 */
package com.baidu.location;

/**
 * Values are only stored, never read; Baidu's client applies them to requests.
 */
public class LocationClientOption {
	boolean openGps;
	String addrType;
	String coorType;
	boolean cacheDisabled;
	int poiNumber;
	int scanSpan;
	float poiDistance;
	boolean poiExtraInfo;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void disableCache(boolean disable) {
		cacheDisabled = disable;
	}

	public void setPoiNumber(int number) {
		poiNumber = number;
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void setPoiDistance(float distance) {
		poiDistance = distance;
	}

	public void setPoiExtraInfo(boolean extra) {
		poiExtraInfo = extra;
	}
}
