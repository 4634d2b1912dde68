/*
 * Date and time formatting built on SimpleDateFormat, with some methods taking milliseconds and
 * others seconds, plus a relative "time ago" label in Chinese units. Each call builds its own
 * formatter, so no state is shared between calls.
 */
package com.cyvoria.eReader.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	public static String getStandardTime(long timeMillis) {
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.TAIWAN);
		Date date = new Date(timeMillis);
		sFormat.format(date);
		return sFormat.format(date);
	}

	/**
	 * 取得目前的時間戳記
	 * 
	 * @return long 目前的timestamp
	 */
	public static long getLongTime() {
		return System.currentTimeMillis();
	}

	public static boolean isSameDay(long timeMillis1, long timeMillis2) {
		// Two instants count as the same day when their yyyyMMdd strings in the default time zone
		// match.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyyMMdd");
		Date date1 = new Date(timeMillis1);
		Date date2 = new Date(timeMillis2);
		return sFormat.format(date1).equals(sFormat.format(date2));
	}

	public static String getArticleEditTimeString(long timestamp) {
		// timestamp is in seconds. The buckets use 60-minute hours, 30-day months and 365-day
		// years, so a difference of 7200 gives "2小時前".
		long now = System.currentTimeMillis() / 1000;

		long timediff = now - timestamp;
		if (timediff < 3600)
			return (timediff / 60) + "分鐘前";
		else if (timediff < 86400)
			return (timediff / 3600) + "小時前";
		else if (timediff < 2592000)
			return (timediff / 86400) + "天前";
		else if (timediff < 31536000)
			return (timediff / 2592000) + "個月前";

		return (timediff / 31536000) + "年前";
	}

	public static long convertTimeToTimestamp(String time) {
		// Parses the same yyyy-MM-dd HH:mm:ss layout that getStandardTime produces and returns
		// epoch milliseconds.
		SimpleDateFormat tranTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.TAIWAN);
		Date date = null;
		try {
			date = tranTime.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date.getTime();
	}

	public static String convertTimestampToDateFormat(long msec) {
		String result;
		try {
			SimpleDateFormat tranDate = new SimpleDateFormat("yyyy/MM/dd", java.util.Locale.TAIWAN);
			Date date = new Date(msec);
			result = tranDate.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	public static String convertTimestampToDateFormat2(long sec) {
		String result;
		try {
			SimpleDateFormat tranDate = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.TAIWAN);
			// Takes seconds, unlike convertTimestampToDateFormat, which takes milliseconds; that
			// is why the value is multiplied by 1000.
			Date date = new Date(sec * 1000);
			result = tranDate.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}
}
