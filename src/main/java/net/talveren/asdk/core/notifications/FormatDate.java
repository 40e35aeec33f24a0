/*
 * Builds a localized relative timestamp for a Calendar once, in the constructor, and returns it
 * through getResult(). The elapsed milliseconds from now select one form: just now, whole minutes,
 * whole hours, a yesterday-with-time form, a weekday-with-time form, or a month and day. The last
 * form adds the year only when it differs from the current year. Each form fills a resource format
 * string, so the wording and the order of arguments come from the string resources.
 */
package net.talveren.asdk.core.notifications;

import android.content.res.Resources;

import java.util.Calendar;

import net.talveren.asdk.core.RR;

public class FormatDate {
	/**
	 * All factors are int, so each product is computed in int before widening to long; 172,800,000
	 * and 259,200,000 both still fit.
	 */
	private static final long TWO_DAY = 24 * 60 * 60 * 1000 * 2;
	private static final long THREE_DAY = 24 * 60 * 60 * 1000 * 3;
	private static final long HOUR = 60*60*1000;
	private static final long MINUTE = 60*1000;
	private static final long A_DAY = 24 * 60 * 60 * 1000;
	
	private String mResult;
	
	public FormatDate(final Resources resources, Calendar date) {
		final Calendar today = Calendar.getInstance();
		// A date in the future gives a negative diff, which lands in the just-now branch.
		long diff = today.getTimeInMillis() - date.getTimeInMillis();
		String dayOfWeek;
		
		// Thresholds are tested in ascending order and the first match wins; for example, diff =
		// 150,000 ms is not below MINUTE but is below HOUR, so it formats 150,000 / 60,000 = 2
		// minutes, with integer division dropping the remainder.
		if(diff < MINUTE) {
			mResult = resources.getString(RR.string("gree_notification_just_now"));
		} else if(diff < HOUR) {
			// any minutes ago
			mResult = String.format(resources.getString(RR.string("gree_notification_minutes_ago")), diff / MINUTE);
		
		} else if(diff < A_DAY) {
			// any hours ago
			mResult = String.format(resources.getString(RR.string("gree_notification_hours_ago")), diff / HOUR);
			
		} else if(diff < TWO_DAY) {
			// yesterday
			int minute = date.get(Calendar.MINUTE);
			// This branch is chosen by 24 to 48 hours of elapsed time, not by calendar day. The
			// minute is built from its tens and units digits so it always has two characters; for
			// example, 7 becomes "07".
			mResult = String.format(resources.getString(RR.string("gree_notification_yesterday")), date.get(Calendar.HOUR_OF_DAY), "" + minute / 10 + minute % 10);
			
		} else if(diff < THREE_DAY) {
			// day of week
			dayOfWeek = null;
			// Reached only for 48 to 72 hours elapsed; the cases cover all seven DAY_OF_WEEK
			// values.
			switch(date.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				dayOfWeek = resources.getString(RR.string("gree_sunday"));
				break;
			case Calendar.MONDAY:
				dayOfWeek = resources.getString(RR.string("gree_monday"));
				break;
			case Calendar.TUESDAY:
				dayOfWeek = resources.getString(RR.string("gree_tuesday"));
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = resources.getString(RR.string("gree_wednesday"));
				break;
			case Calendar.THURSDAY:
				dayOfWeek = resources.getString(RR.string("gree_thursday"));
				break;
			case Calendar.FRIDAY:
				dayOfWeek = resources.getString(RR.string("gree_friday"));
				break;
			case Calendar.SATURDAY:
				dayOfWeek = resources.getString(RR.string("gree_saturday"));
				break;
			}
			int minute = date.get(Calendar.MINUTE);
			mResult = String.format(resources.getString(RR.string("gree_notification_day_of_week")), dayOfWeek, date.get(Calendar.HOUR_OF_DAY), "" + minute / 10 + minute % 10);
		} else {
			// normal date format
			String month = null;
			switch(date.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				month = resources.getString(RR.string("gree_january"));
				break;
			case Calendar.FEBRUARY:
				month = resources.getString(RR.string("gree_february"));
				break;
			case Calendar.MARCH:
				month = resources.getString(RR.string("gree_march"));
				break;
			case Calendar.APRIL:
				month = resources.getString(RR.string("gree_april"));
				break;
			case Calendar.MAY:
				month = resources.getString(RR.string("gree_may"));
				break;
			case Calendar.JUNE:
				month = resources.getString(RR.string("gree_june"));
				break;
			case Calendar.JULY:
				month = resources.getString(RR.string("gree_july"));
				break;
			case Calendar.AUGUST:
				month = resources.getString(RR.string("gree_august"));
				break;
			case Calendar.SEPTEMBER:
				month = resources.getString(RR.string("gree_september"));
				break;
			case Calendar.OCTOBER:
				month = resources.getString(RR.string("gree_october"));
				break;
			case Calendar.NOVEMBER:
				month = resources.getString(RR.string("gree_november"));
				break;
			case Calendar.DECEMBER:
				month = resources.getString(RR.string("gree_december"));
				break;
			}
			
			// Compares the calendar years of now and the date, so a date three or more days old
			// that falls in the previous year gets the form that includes the year.
			if(today.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
				mResult = String.format(resources.getString(RR.string("gree_notification_date")), month, date.get(Calendar.DAY_OF_MONTH));
				
			} else {
				mResult =  String.format(resources.getString(RR.string("gree_notification_year_date")), month, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR));
			}
		}
	}
	
	/**
	 * Returns the string fixed at construction; it is not refreshed as time passes.
	 */
	public String getResult() {
		return mResult;
	}

}
