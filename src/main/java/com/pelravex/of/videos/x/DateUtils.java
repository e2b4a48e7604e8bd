package com.pelravex.of.videos.x;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The one date format of the feeds table's last_update, down to seconds. */
public final class DateUtils {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentDateString() {
		// Each call builds its own SimpleDateFormat, since one instance is not safe to share
		// across threads.
		return new SimpleDateFormat(FORMAT).format(new Date());
	}

	/** Gives null for a date it can't parse. */
	public static Date parseDate(String date) {
		try {
			// Parsing reads a leading match, so text after the seconds is ignored rather than
			// rejected.
			return new SimpleDateFormat(FORMAT).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
