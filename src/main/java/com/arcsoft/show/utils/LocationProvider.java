/*
 * Runs one timed location search through LocationClient and reports its progress as
 * LocationProviderState values. start reports ReadyToStart and Searching, starts the client and
 * launches a checker thread that polls every 50 ms. onReceiveLocation fills mCurrentLocation when
 * the result names a city, and the checker then reports SearchSucceed, or SearchFailed once the
 * timeout passes. After either outcome, or a cancel, the checker calls destroy to stop the client,
 * and the last good location stays in a static field shared across instances.
 */
package com.arcsoft.show.utils;

import android.content.Context;

import com.arcsoft.show.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Calendar;

public class LocationProvider implements BDLocationListener
{
	public interface OnStateChangeListener
	{
		void onStateChange(LocationProviderState state);
	}

	public enum LocationProviderState
	{
		ReadyToStart, Searching, SearchFailed, SearchSucceed
	}

	// 用来记住最后一次得到的位置(所在城市)
	private static BDLocation mLastLocation = null;
	// 应用上下文
	private Context mContext = null;
	// 用以得到设备当前位置信息
	private LocationClient mLocationClient = null;
	// 当前位置信息
	private BDLocation mCurrentLocation = null;
	// 开始搜索时的时间轴点, 毫秒
	private long mStartTimePoint = -1;
	// 超时时间, 毫秒
	private long mTotalMiliseconds = -1;
	// 用来检查超时的线程
	private Thread mCheckThread = null;
	// 当前状态
	private volatile LocationProviderState mState = LocationProviderState.ReadyToStart;
	// 状态变更监听者
	private OnStateChangeListener mListener = null;
	// 用来停止定位检查
	private volatile boolean mIsUserCancled = false;
	
	public static BDLocation getLastLocation()
	{
	    return mLastLocation;
	}
	
	/**
	 * milliSeconds is the search timeout, and listener must not be null because start calls it
	 * directly; the client asks for full address data and rescans every 3000 ms.
	 */
	public LocationProvider(Context ctx, int milliSeconds, OnStateChangeListener listener)
	{
		mContext = ctx.getApplicationContext();
		mLocationClient = new LocationClient(mContext); // 声明LocationClient类
		mLocationClient.registerLocationListener(this); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// 设置返回地址信息
		option.setAddrType("all");
		// 设置坐标类型 bd09ll
		option.setCoorType("bd09ll");
		// 禁用缓存定位
		option.disableCache(true);
		// 设置需要返回的POI数量
		option.setPoiNumber(5);
		// 设置定位间隔,单位毫秒
		option.setScanSpan(3000);
		// 设置POI距离
		option.setPoiDistance((float) 1000.0);
		// 设置返回POI附加信息
		option.setPoiExtraInfo(true);
		mLocationClient.setLocOption(option);

		mCurrentLocation = null;
		mStartTimePoint = -1;
		mTotalMiliseconds = milliSeconds;
		mCheckThread = null;
		mState = LocationProviderState.ReadyToStart;
		mListener = listener;
		mIsUserCancled = false;
	}

	public void start()
	{
		// Guards against a second run: the state never returns to ReadyToStart, so each provider
		// searches only once.
		if (mState != LocationProviderState.ReadyToStart)
			return;

		mStartTimePoint = Calendar.getInstance().getTimeInMillis();
		mListener.onStateChange(mState);
		mState = LocationProviderState.Searching;
		mListener.onStateChange(mState);

		mCheckThread = new Thread()
		{
			public void run()
			{
				while (true)
				{
					// A cancel through destroy ends the loop without a final state callback.
					if (mIsUserCancled)
						break;

					// Success is checked before the timeout, so a location present on the same
					// poll still counts as found.
					if (mCurrentLocation != null)
					{
						mState = LocationProviderState.SearchSucceed;
						mListener.onStateChange(mState);
						break;
					}

					// 检查是否超时
					long currentTimePoint = Calendar.getInstance().getTimeInMillis();
					// Example: with a 10,000 ms timeout, failure is reported on the first poll
					// more than 10,000 ms after start, up to about 50 ms later.
					if (currentTimePoint - mStartTimePoint > mTotalMiliseconds)
					{
						mState = LocationProviderState.SearchFailed;
						mListener.onStateChange(mState);
						break;
					}

					try
					{
						sleep(50);
					}
					catch (InterruptedException e)
					{
					}
				}

				// The checker stops the client itself when it ends, so callers need not call
				// destroy after a result.
				LocationProvider.this.destroy();
			}
		};

		mLocationClient.start();
		mCheckThread.start();
	}

	/**
	 * Stops and releases the client and tells the checker to exit; being synchronized and
	 * null-checked, it can be called by both the checker and a caller while the client is stopped
	 * only once.
	 */
	public synchronized void destroy()
	{
		mIsUserCancled = true;

		if (mLocationClient != null)
		{
			mLocationClient.unRegisterLocationListener(this);
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

	public LocationProviderState getState()
	{
		return mState;
	}

	public BDLocation getLocation()
	{
		return mCurrentLocation;
	}
	
	// 获得地址, 如 北京市
	public String getCity()
	{
		return mCurrentLocation != null ? mCurrentLocation.getCity() : null;
	}
	
	// 获得只有名称的地址, 如 北京
	public String getCityOnlyName()
	{
		String result = null;
		
		if(mCurrentLocation != null)
		{
		    // Drops one trailing character when the city ends with the R.string.city_tag text.
		    String shi = mContext.getString(R.string.city_tag);
		    result = mCurrentLocation.getCity();
            if (result != null)
            {
                if(result.endsWith(shi))
                    result = result.substring(0, result.length() - 1);
            }
		}
		
		return result;
	}

	public double getLatitude()
	{
		// NaN marks a missing location here, whereas the string getters return "0".
		return mCurrentLocation != null ? mCurrentLocation.getLatitude() : Double.NaN;
	}

	public String getLatitudeString()
	{
		// 没有位置时返回0
		return mCurrentLocation != null ? String.valueOf(mCurrentLocation
				.getLatitude()) : "0";
	}
	public double getLongitude()
	{
		return mCurrentLocation != null ? mCurrentLocation.getLongitude()
				: Double.NaN;
	}

	public String getLongitudeString()
	{
		// 没有位置时返回0
		return mCurrentLocation != null ? String.valueOf(mCurrentLocation
				.getLongitude()) : "0";
	}
	
	public boolean isEnded()
	{
		return 	mState == LocationProviderState.SearchFailed || 
				mState == LocationProviderState.SearchSucceed;
	}

	@Override
	public void onReceiveLocation(BDLocation location)
	{
        // 如果城市名为空，就不保存这个位置
        if(location.getCity() != null && !location.getCity().equals(""))
        {
            // Results without a city are ignored, so the checker keeps waiting until one with a
            // city arrives or the timeout passes.
            mCurrentLocation = location;
            mLastLocation = location;
        }
	}

	@Override
	public void onReceivePoi(BDLocation location)
	{
	}
}
