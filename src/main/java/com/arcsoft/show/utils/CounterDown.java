/*
 * Shows a live countdown to a "yyyy-MM-dd HH:mm:ss" target in a TextView, together with a
 * companion remain-tag view. The constructor parses the target and hides both views when it is
 * empty, unparsable or already past, and begin starts the thread only if time remains. While
 * running, the thread posts changer to the UI thread every 500 ms. changer redraws the remaining
 * time with pink numbers, then hides the views and stops the loop once the target passes.
 */
package com.arcsoft.show.utils;

import android.app.Activity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CounterDown extends Thread
{
	private Activity mActivity = null;
	private TextView mTextView = null;
	private View     mView     = null;
	private volatile boolean mStop = false;
	private Calendar mTargetTime = null;
	private boolean  mNeedStart  = true;
	
	public CounterDown(Activity activity, TextView timeTextView, View remainTag, String targetTime)
	{
		mActivity = activity;
		mTextView = timeTextView;
		mView     = remainTag;
		
		if (targetTime == null || targetTime.equals(""))
		{
			// target time is empty, hide the time view
			hide();
			mNeedStart = false;
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date date;
			try
			{
				date = formatter.parse(targetTime);
				mTargetTime = Calendar.getInstance();
				mTargetTime.setTime(date);
			}
			catch (ParseException e)
			{
				// An unparsable target falls back to the current time, so remain below is not
				// positive and the views are hidden.
				mTargetTime = Calendar.getInstance();
				e.printStackTrace();
			}
			
			Calendar now = Calendar.getInstance();
			long remain = mTargetTime.getTimeInMillis() - now.getTimeInMillis();
			if(remain <= 0)
			{
				hide();
				mNeedStart = false;
			}
			else
			{
				mNeedStart  = true;
			}
		}
	}
	
	@Override
	public void run()
	{
		// end only sets mStop, so the loop exits after its current 500 ms sleep, and a changer
		// already posted may still run once.
		while(!mStop)
		{
			mActivity.runOnUiThread(changer);
			try
			{
				sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void begin()
	{
		if (mNeedStart)
			start();
	}
	
	public void end()
	{
		mStop = true;
	}
	
	/**
	 * Swaps the target views without restarting; changer reads these fields on its next run and
	 * skips the update while the TextView is null.
	 */
	public void setUI(TextView timeTextView, View remainTag)
	{
		mTextView = timeTextView;
		mView     = remainTag;
	}
	
	private void hide()
	{
		if (mTextView != null)
			mTextView.setVisibility(View.GONE);
		
		if (mView != null)
			mView.setVisibility(View.GONE);
	}
	
	private Runnable changer = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (mTextView == null)
				return;
			
			Calendar now = Calendar.getInstance();
			long remain = mTargetTime.getTimeInMillis() - now.getTimeInMillis();
			if(remain <= 0)
			{
				hide();
				mStop = true;
			}
			else 
			{
				long day = 1000 * 60 * 60 * 24;
				// Above one day the count is rounded up: 1.5 days shows 2, and 86,400,001 ms also
				// shows 2, while exactly one day falls into the hour branch as 24 h 0 min 0 s.
				if (remain > day)
				{
					// remain in days
					SpannableString strDay = new SpannableString(String.valueOf(remain / day + 1));
					strDay.setSpan(
							new ForegroundColorSpan(
									mActivity.getResources().getColor(R.color.pink)),
							0,
							strDay.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					
					SpannableStringBuilder text = new SpannableStringBuilder();
					text.append(mActivity.getString(R.string.remain));
					text.append(" ");
					text.append(strDay);
					text.append(" ");
					text.append(mActivity.getString(R.string.day));
					
					mTextView.setText(text);
				}
				else
				{
					// remain in hours
					long hour = remain / 1000 / 3600;
					// Example: 3,723,000 ms gives hour 1, minute 2 (3723 % 3600 / 60) and second
					// 3; none of the numbers is zero-padded.
					long minute = remain / 1000 % 3600 / 60;
					long second = remain / 1000 % 60;
					SpannableString strHour = new SpannableString(String.valueOf(hour));
					strHour.setSpan(
							new ForegroundColorSpan(
									mActivity.getResources().getColor(R.color.pink)),
							0,
							strHour.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					SpannableString strMinute = new SpannableString(String.valueOf(minute));
					strMinute.setSpan(
							new ForegroundColorSpan(
									mActivity.getResources().getColor(R.color.pink)),
							0,
							strMinute.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					SpannableString strSecond = new SpannableString(String.valueOf(second));
					strSecond.setSpan(
							new ForegroundColorSpan(
									mActivity.getResources().getColor(R.color.pink)),
							0,
							strSecond.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					
					SpannableStringBuilder text = new SpannableStringBuilder();
					text.append(mActivity.getString(R.string.remain));
					text.append(" ");
					text.append(strHour);
					text.append(" ");
					text.append(mActivity.getString(R.string.hour));
					text.append(" ");
					text.append(strMinute);
					text.append(" ");
					text.append(mActivity.getString(R.string.minute));
					text.append(" ");
					text.append(strSecond);
					text.append(" ");
					text.append(mActivity.getString(R.string.second));
					
					mTextView.setText(text);
				}
			}
		}
	};
}
