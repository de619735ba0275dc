/*
 * Builds a localized string of the current date and time from the device clock: year, month and
 * day with their labels, then hour:minute.
 */
package com.arcsoft.show.utils;

import android.content.Context;

import com.arcsoft.show.R;

import java.util.Calendar;

public class DateUtils
{
	/**
	 * get current date and time
	 * @return the formatted current date and time
	 */
	public static String curDate(Context context)
	{
		Calendar c = Calendar.getInstance();

		// Only the minute is padded, so 09:05 prints as 9:05, and month and day carry no leading
		// zero.
		int mn = c.get(Calendar.MINUTE);
		String sMinute = null;
		if (mn < 10)
			sMinute = "0" + mn;
		else
			sMinute = "" + mn;

		StringBuilder s = new StringBuilder();
		s.append(c.get(Calendar.YEAR));
		s.append(context.getString(R.string.year));
		// Calendar months count from 0, hence the +1.
		s.append(c.get(Calendar.MONTH) + 1);
		s.append(context.getString(R.string.month));
		s.append(c.get(Calendar.DATE));
		s.append(context.getString(R.string.date));
		s.append(" ");
		s.append(c.get(Calendar.HOUR_OF_DAY));
		s.append(":");
		s.append(sMinute);

		return s.toString();
	}
}
