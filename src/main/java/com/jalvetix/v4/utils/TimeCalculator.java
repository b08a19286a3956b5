/*
 * Stateless; both instants come from the caller.
 */
package com.jalvetix.v4.utils;

import java.util.Date;

/**
 * Remaining time until a deal ends, for example "2d 5h 30m", or "5h 30m" within the last day. A
 * deal that has ended gives "0h 0m", the text the map info windows look for.
 */
public class TimeCalculator {

	public String calcTime(Date now, Date end) {
		// Counts whole minutes, drops seconds and clamps a past end to 0. For example, 3210
		// minutes gives 2d, 53 % 24 = 5h and 30m.
		long minutes = Math.max(0, (end.getTime() - now.getTime()) / 60000);
		long days = minutes / (24 * 60);
		String time = ((minutes / 60) % 24) + "h " + (minutes % 60) + "m";
		return days > 0 ? days + "d " + time : time;
	}
}
