package com.synodor.library.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.synodor.library.R;

import java.util.Calendar;

public class DateUtil {

	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MINUTE = 60L * 1000;
	public static final long ONE_HOUR = 60L * 60 * 1000;
	public static final long ONE_DAY = 24L * 60 * 60 * 1000;
	public static final long ONE_WEEK = 7L * 24 * 60 * 60 * 1000;
	public static final long ONE_MONTH = 30L * 24 * 60 * 60 * 1000;
	public static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;

	/**
	 * today is the last millisecond of the current day; zero means not yet computed.
	 */
	private static long today;
	private static int thisYear, dateFormat;
	private static long thisYearStartInMillis, thisYearEndInMillis;

	// recomputes the cached day and year bounds once the current day has passed
	private static void initToday() {
		// Refreshes only after now passes that millisecond, so the year bounds and dateFormat
		// follow the day.
		if (today == 0 || today < System.currentTimeMillis()) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 999);
			today = c.getTimeInMillis();
			thisYear = c.get(Calendar.YEAR);
			// Kept as a yyyyMMdd integer so toAge can subtract dates directly.
			dateFormat = Integer.parseInt(
					DateFormat.format("yyyyMMdd", c).toString(), 10);
			c.set(thisYear, 0, 1, 0, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			thisYearStartInMillis = c.getTimeInMillis();
			// Seconds and millis are still zero, so this is the first millisecond of next year.
			c.set(thisYear + 1, 0, 1, 0, 0);
			thisYearEndInMillis = c.getTimeInMillis();
		}
	}

	/**
	 * 获取今天日期的最后一毫秒的long值
	 */
	public static long getToday() {
		initToday();
		return today;
	}

	/**
	 * 转换成友好的天提示字符串
	 */
	public static String getFriendlyDay(Context context, long sec) {
		initToday();
		// sec is compared with millisecond values; diff is measured from the end of today, so (0,
		// ONE_DAY] is tomorrow, (-ONE_DAY, 0] today, (-2 days, -1 day] yesterday.
		long diff = sec - today;
		if (diff > ONE_DAY) {
			// Dates past this year show the year; later dates within this year show only month and
			// day.
			return DateFormat.format(context.getResources().getString(sec > thisYearEndInMillis?R.string.yyyy_M_d_:R.string.M_d_), sec).toString();
		}
		if (diff > 0) {
			return context.getResources().getString(R.string.tomorrow);
		}
		if (diff > -ONE_DAY) {
			return context.getResources().getString(R.string.today);
		}
		if (diff > -2 * ONE_DAY) {
			return context.getResources().getString(R.string.yesterday);
		}
		return DateFormat.format(context.getResources().getString(sec < thisYearStartInMillis ? R.string.yyyy_M_d_:R.string.M_d_), sec).toString();
	}

	// noon of the day containing "sec", in millis
	public static long getDayDate(long sec) {
		initToday();
		// Counts whole days back from today's last millisecond, rounded down so that a later day
		// counts as days forward, then steps back half a day.
		return (today - ONE_DAY / 2) - (long) Math.floor((today - sec) / (double) ONE_DAY) * ONE_DAY;
	}

	/**
	 * yyyyMMdd格式的整数转日期字符串
	 */
	public static String toBronDate(final Context context, final int sec) {
		StringBuffer sb = new StringBuffer();
		// sec is yyyyMMdd: /10000 gives the year, %10000/100 the month, %100 the day.
		sb.append(sec / 10000);
		sb.append(context.getString(R.string.year));
		sb.append(sec % 10000 / 100);
		sb.append(context.getString(R.string.month));
		sb.append(sec % 100);
		sb.append(context.getString(R.string.day));
		return sb.toString();
	}

	// age in whole years from a yyyyMMdd birth date, 0 if unknown
	public static int toAge(final int bornDate) {
		// Zero stands for no birth date.
		if (bornDate == 0)
			return 0;
		initToday();
		// Dividing the yyyyMMdd difference by 10000 gives whole years, e.g. 19999 is 1.
		return (dateFormat - bornDate) / 10000;
	}
}
