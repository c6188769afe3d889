/*
 * Static helpers that turn a Date, or the current time read through Calendar.getInstance, into
 * strings using the pattern constants declared here. Every method builds a new SimpleDateFormat,
 * so no formatter instance is shared between calls, and the default locale and time zone apply
 * each time. The single-field getters each read the clock separately. Fields meant to come from
 * one instant are best taken from one formatted string such as getDateAndTimeNow.
 */
package com.pelviza.xctung.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	/**
	 * Patterns for SimpleDateFormat; DATETIME_FORMAT_NOW joins the date and time patterns with one
	 * space into yyyy-MM-dd HH:mm:ss.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd";
	public static final String TIME_FORMAT_NOW = "HH:mm:ss";
	
	public static final String DAY = "dd";
	public static final String HOUR = "HH";
	public static final String MONTH = "MM";
	public static final String MINUTES = "mm";
	public static final String YEAR = "yyyy";
	public static final String SECONDS = "ss";
	
	public static final String DATETIME_FORMAT_NOW = DATE_FORMAT_NOW + " " + TIME_FORMAT_NOW;
	/**
	 * Time of day only, with three-digit milliseconds after a dot; it carries no year, month or
	 * day.
	 */
	public static final String DATETIME_FORMAT_DETAILED = "HH:mm:ss.SSS";
	
	/**
	 * Returns the input date formatted as a string.
	 * 
	 * @param date - The date to format.
	 * @return The input date formatted as a string.
	 */
	public static String getDateString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT_NOW);
		return formatter.format(date);
	}

	public static String getDetailedDateString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT_DETAILED);
		return formatter.format(date);
	}
	
	public static String getDateNow() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_NOW);
		return formatter.format(calendar.getTime());
	}

	public static String getTimeNow() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT_NOW);
		return formatter.format(calendar.getTime());
	}
	
	public static String getDateAndTimeNow() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT_NOW);
		return formatter.format(calendar.getTime());
	}
	
	public static String getYear() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(YEAR);
		return formatter.format(calendar.getTime());
	}
	
	public static String getMonth() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(MONTH);
		return formatter.format(calendar.getTime());
	}
	
	public static String getDay() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(DAY);
		return formatter.format(calendar.getTime());
	}
	
	public static String getHour() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(HOUR);
		return formatter.format(calendar.getTime());
	}
	
	public static String getMinutes() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(MINUTES);
		return formatter.format(calendar.getTime());
	}

	public static String getSeconds() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(SECONDS);
		return formatter.format(calendar.getTime());
	}
	
	/**
	 * Maps 1 to 12 onto English month names; any other value, including 0 or 13, returns Unknown.
	 */
	public static String getMonthName(int pMonth) {
		switch (pMonth) {
			case 1: return "January";
			case 2: return "February";
			case 3: return "March";
			case 4: return "April";
			case 5: return "May";
			case 6: return "June";
			case 7: return "July";
			case 8: return "August";
			case 9: return "September";
			case 10: return "October";
			case 11: return "November";
			case 12: return "December";
			default: break;
		}
		return "Unknown";
	}

	public static String getMonthName() {
		// getMonth yields a two-digit string such as 03; Integer.valueOf parses it to 3, which
		// maps to March.
		return getMonthName(Integer.valueOf(getMonth()).intValue());
	}

}
