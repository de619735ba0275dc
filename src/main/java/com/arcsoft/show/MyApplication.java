/*
 * Application object that sets up shared services at process start. It loads a native library,
 * initializes JPush in debug mode, creates the cache folders and initializes the Config and Engine
 * singletons. It also carries state between screens: two temporary bitmaps, photo lists, a page
 * count and login and upload flags. Each setter just stores the given reference, with no copy and
 * no synchronization.
 */
package com.arcsoft.show;

import android.app.Application;
import android.graphics.Bitmap;

import cn.jpush.android.api.JPushInterface;

import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.server.data.PhotoInfo;

import java.io.File;
import java.util.List;

public class MyApplication extends Application {

	public static float[] Corekey = null;
	private Bitmap mTempCache;
	private Bitmap mTempCache2;
	private List<PhotoInfo> mMyPhotos;
	private List<PhotoInfo> mWeeklyPhotos;

	private List<PhotoInfo> mMyPhotosForSync;
	private List<PhotoInfo> mWeeklyPhotosForSync;
	private List<PhotoInfo> mHotPhotosForSync;

	private int mPageCount;
	private boolean mLogin = false;
	private boolean mUploaded = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Loaded before Config and Engine are initialized below.
		System.loadLibrary("arcplatform");

		// 调用初始化接口
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		// Folder creation runs on its own thread, so it may still be in progress when onCreate
		// returns.
		initFolders();
		Config.getInstance().init(this);
		Engine.getInstance().init(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Holds the bitmap handed between screens, e.g. the beautify result before the share screen
	 * opens.
	 */
	public void setTempCache(Bitmap b) {
		mTempCache = b;
	}

	public void setTempCache2(Bitmap b) {
		mTempCache2 = b;
	}

	public Bitmap getTempCache() {
		return mTempCache;
	}

	public Bitmap getTempCache2() {
		return mTempCache2;
	}

	public List<PhotoInfo> getMyPhotos() {
		return mMyPhotos;
	}

	public void setMyPhotos(List<PhotoInfo> photos) {
		mMyPhotos = photos;
	}

	public List<PhotoInfo> getWeeklyPhotos() {
		return mWeeklyPhotos;
	}

	public void setWeeklyPhotos(List<PhotoInfo> photos) {
		mWeeklyPhotos = photos;
	}

	public List<PhotoInfo> getMyPhotosForSync() {
		return mMyPhotosForSync;
	}

	public void setMyPhotosForSync(List<PhotoInfo> myPhotosForSync) {
		this.mMyPhotosForSync = myPhotosForSync;
	}

	public List<PhotoInfo> getWeeklyPhotosForSync() {
		return mWeeklyPhotosForSync;
	}

	public void setWeeklyPhotosForSync(List<PhotoInfo> weeklyPhotosForSync) {
		this.mWeeklyPhotosForSync = weeklyPhotosForSync;
	}

	public List<PhotoInfo> getHotPhotosForSync() {
		return mHotPhotosForSync;
	}

	public void setHotPhotosForSync(List<PhotoInfo> hotPhotosForSync) {
		this.mHotPhotosForSync = hotPhotosForSync;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int mPageCount) {
		this.mPageCount = mPageCount;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public void setLogin(boolean login) {
		this.mLogin = login;
	}

	public boolean isUploaded() {
		return mUploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.mUploaded = uploaded;
	}

	private void initFolders() {
		// Each folder is created with mkdirs only when it does not already exist.
		new Thread() {
			@Override
			public void run() {
				File fileStyle = new File(Common.STYLE_CACHE_DIR);
				if (!fileStyle.exists()) {
					fileStyle.mkdirs();
				}
				File folderServer = new File(Common.SERVER_CACHE_DIR);
				if (!folderServer.exists()) {
					folderServer.mkdirs();
				}
			}
		}.start();
	}
}
