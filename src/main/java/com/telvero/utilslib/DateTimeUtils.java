/*
 * Converts Joda DateTime and java.util.Date values to and from compact digit strings, and derives
 * a few numbers from the clock. Two layouts recur. The first is the twelve-digit HHmmssddMMyy
 * form, which getFromString reads and toString, getPlainDateTime and getPlainUTCDateTime write.
 * The second is the "plain" form, built from the second of the day, the day of the year and a
 * two-digit year. The no-argument variants take the current instant and pass it to the DateTime or
 * Date overload. All methods are static and share no state.
 */
package com.telvero.utilslib;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {
    public static DateTime getFromString (String str) {
        // The name is written out in full because a TextUtils class in this package would
        // otherwise be the one the simple name refers to. Null or empty input gives null; any
        // other text that does not match the pattern makes parseDateTime throw
        // IllegalArgumentException.
        if(android.text.TextUtils.isEmpty(str)) {
            return null;
        }

        DateTimeFormatter dtf = DateTimeFormat.forPattern("HHmmssddMMyy");
        return dtf.parseDateTime(str);
    };

    public static String toString(DateTime dateTime) {
        String result = null;
        if (dateTime != null) {
            // Fields are printed in the zone carried by dateTime, not converted to UTC.
            result = DateTimeFormat.forPattern("HHmmssddMMyy").print(dateTime);
        }

        return result;
    }

    public static int getUTCOffsetInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset returns the milliseconds the default zone is ahead of UTC at this instant,
        // daylight saving included, and the result is negated. For UTC+2 that is 7200000 / 1000 /
        // 60 * -1 = -120, so zones east of UTC give negative values.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000 / 60 * -1;
        return offsetFromUtc;
    }

    public static String getPlainCurrentDate() {
        return getPlainDate(new DateTime());
    }

    public static String getPlainCurrentUTCDate() {
        return getPlainDate(getUTCDate());
    }

    public static DateTime getUTCDate() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        return now;
    }

    public static String getPlainDate(DateTime date) {
        // The second of the day runs from 0 to 86399, so it needs at most the 5 digits requested
        // below.
        int seconds = date.getHourOfDay() * 3600 + date.getMinuteOfHour() * 60 + date.getSecondOfMinute();
        long millis = date.getMillisOfSecond();

        // The field widths are 5, 3, 3 and 2. For 01:02:03.004 on 1 Feb 2024 the seconds are 3723,
        // and the pieces "03723", "004", "032" and "24" join to 0372300403224.
        String result = TextUtils.getStringLeftPadded(String.valueOf(seconds), "0", 5);
        result = result + TextUtils.getStringLeftPadded(String.valueOf(millis), "0", 3);
        result = result + TextUtils.getStringLeftPadded(date.dayOfYear().getAsString(), "0", 3);
        result = result + TextUtils.getStringLeftPadded(date.yearOfCentury().getAsString(), "0", 2);
        return result;
    }

    public static String getSimplifiedPlainCurrentDate() {
        return getSimplifiedPlainDate(new DateTime());
    }

    public static String getSimplifiedPlainDate(DateTime date) {
        int seconds = date.getSecondOfDay();
        int days = date.getDayOfYear();
        int years = date.getYearOfCentury();

        // This is the same layout as getPlainDate without the millisecond field, and it uses the
        // int overload of getStringLeftPadded.
        String result = TextUtils.getStringLeftPadded(seconds, "0", 5);
        result = result + TextUtils.getStringLeftPadded(days, "0", 3);
        result = result + TextUtils.getStringLeftPadded(years, "0", 2);
        return result;
    }

    public static String getPlainDateTime() {
        return getPlainDateTime(new DateTime());
    }

    public static String getPlainDateTime(DateTime date) {
        String result = TextUtils.getStringLeftPadded(date.hourOfDay().getAsText(), "0", 2);
        result = result + TextUtils.getStringLeftPadded(date.minuteOfHour().getAsText(), "0", 2);
        result = result + TextUtils.getStringLeftPadded(date.secondOfMinute().getAsText(), "0", 2);
        result = result + TextUtils.getStringLeftPadded(date.dayOfMonth().getAsText(), "0", 2);
        // getAsText on monthOfYear would give the month's name in the default locale, so the
        // numeric get() is used here.
        result = result + TextUtils.getStringLeftPadded(date.monthOfYear().get(), "0", 2);
        result = result + TextUtils.getStringLeftPadded(date.yearOfCentury().getAsText(), "0", 2);
        return result;
    }

    public static String getPlainUTCDateTime() {
        return getPlainUTCDateTime(new Date());
    }

    public static String getPlainUTCDateTime(Date date) {
        // A new formatter is built on each call, so threads never share a SimpleDateFormat
        // instance; the fields are written in UTC whatever the device zone is.
        DateFormat dateFormat = new SimpleDateFormat("HHmmssddMMyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(date);
    }

    public static DateTime getDateTime(String text) {
        DateTime result = null;
        if (text != null && !text.equals("")) {
            try {
                // The DateTime(Object) constructor parses the text as ISO 8601. Any exception, for
                // example on text that is not a date, becomes null, as do null and "".
                result = new DateTime(text);
            } catch (Exception ex) {
                result = null;
            }
        }

        return result;
    }

    public static int numDaysToDate(DateTime dtDestDate) {
        DateTime today = DateTime.now();
        // This is midnight today in the default zone.
        DateTime dtToday = new DateTime(today.year().get(), today.monthOfYear().get(), today.dayOfMonth().get(), 0, 0);
        // The destination is moved into the same zone and truncated to midnight, so only calendar
        // days count. For example, today 10 Mar and a destination of 12 Mar 23:00 give 2, and
        // dates in the past give negative numbers. dtDestDate must not be null.
        return Days.daysBetween(dtToday, dtDestDate.withZone(dtToday.getZone()).withTimeAtStartOfDay()).getDays();
    }
}
