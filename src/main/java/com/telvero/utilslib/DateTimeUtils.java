package com.telvero.utilslib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {
    public static DateTime getFromString(String sHHmmssddMMyy){
        // The pattern has 12 digits: HH mm ss dd MM yy. Input that does not match throws
        // IllegalArgumentException. The result is in the default zone.
        DateTimeFormatter parser = DateTimeFormat.forPattern("HHmmssddMMyy");
        return parser.parseDateTime(sHHmmssddMMyy);
    }
    public static DateTime getFromLongString(String sHHmmssddMMyyyy){
        DateTimeFormatter parser = DateTimeFormat.forPattern("HHmmssddMMyyyy");
        return parser.parseDateTime(sHHmmssddMMyyyy);
    }


    /**
     * Gets offset of the local time with it's own UTC System Time (Time Zone)
     */
    public static int getUTCOffsetInMinutes(){
        // The sign is inverted: a zone one hour ahead of UTC gives -60. The offset is taken at the
        // current instant, so it reflects daylight saving now, not at any other moment.
        return -TimeZone.getDefault().getOffset(new Date().getTime())/60000;
    }


    /**
     * Translates a UTC date to a local time
     */
    public static DateTime getLocalDate(DateTime theUTCDate, int theUTCOffsetInMinutes){
    	// Both offsets use the inverted sign. Example: the device gives -60 and the argument is
    	// -120, so the delta is -60 - (-120) = 60 minutes. Equal offsets leave the date unchanged.
    	int iTimeDelta = getTimeZoneDelta(theUTCOffsetInMinutes);
    	return theUTCDate.plusMinutes(iTimeDelta);
    }


    /**
     * Translate a local time to a UTC Date
     */
    public static DateTime getWebServiceDate(DateTime theClientDate, int theUTCOffsetInMinutes){
    	int timeDelta = getTimeZoneDelta(theUTCOffsetInMinutes);
    	// Applies the same delta with the opposite sign, so it reverses getLocalDate for the same
    	// offset.
    	return theClientDate.minusMinutes(timeDelta);
    }


    /**
     * Gets current date  as number Of seconds since midnight (with milliseconds)
     */
    public static String getPlainCurrentDate(){
        // The result concatenates seconds of day, milliseconds, day of year and year of century,
        // with requested widths 5, 3, 3 and 2 (13 in all).
        return getPlainDate(new DateTime());
    }
    public static String getPlainCurrentUTCDate(){
        // The fields are read in UTC, not in device time.
        return getPlainDate(new DateTime(DateTimeZone.UTC));
    }




    private static int getTimeZoneDelta(int theUTCOffsetInMinutes) {
        int currentUTCOffsetInMinutes = getUTCOffsetInMinutes();
        return currentUTCOffsetInMinutes - theUTCOffsetInMinutes;
    }




    /**
     * Gets the specified date as a plain string
     */
    public static String getPlainDate(DateTime theDate){
        //NumberOfSecondsSinceMidnight
        int iSeconds = theDate.getHourOfDay() * 60 * 60 + theDate.getMinuteOfHour() * 60 + theDate.getSecondOfMinute();
        // Seconds of day top out at 86399 and milliseconds at 999, so neither exceeds its
        // requested width.
        long milliSeconds = theDate.getMillisOfSecond();
        String stringLeftPadded = TextUtils.getStringLeftPadded(String.valueOf(iSeconds), "0", 5);
        stringLeftPadded +=TextUtils.getStringLeftPadded(String.valueOf(milliSeconds), "0", 3);
        //Day of the Year
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.dayOfYear().getAsString(), "0", 3);
        //Years since 2000
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.yearOfCentury().getAsString(), "0", 2);
        return stringLeftPadded;
    }



    /**
     * Gets current date and time in the local timezone as a plain string- NumberOfSecondsSinceMidnight<br></br>
     *
     */
    public static String getSimplifiedPlainCurrentDate(){
        return getSimplifiedPlainDate(new DateTime());
    }

    /**
     * Gets the specified date as a plain string - Seconds since midnight
     */
    public static String getSimplifiedPlainDate(DateTime theDate){
        //NumberOfSecondsSinceMidnight
        int iSeconds = theDate.getSecondOfDay();
        //Day of the Year
        int iDateInYearUTC = theDate.getDayOfYear();

        int iYear = theDate.getYearOfCentury();
        // getSecondOfDay equals the hand-computed sum in getPlainDate. There are no milliseconds
        // here, so the widths are 5, 3 and 2.
        String stringLeftPadded = TextUtils.getStringLeftPadded(iSeconds, "0", 5);
        stringLeftPadded +=TextUtils.getStringLeftPadded(iDateInYearUTC, "0", 3);
        //Years since 2000
        stringLeftPadded +=TextUtils.getStringLeftPadded(iYear, "0", 2);
        return stringLeftPadded;
    }



    /**
     * Gets current date and time in the local timezone as a plain string<br></br>
     *
     */
    public static String getPlainDateTime(){
        return getPlainDateTime(new DateTime());
    }
    /**
     * Gets the specified date as a plain string
     */
    public static String getPlainDateTime(DateTime theDate){
        //Hours in Day
        String stringLeftPadded = TextUtils.getStringLeftPadded(theDate.hourOfDay().getAsText(), "0", 2);
        //Minutes in Hour
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.minuteOfHour().getAsText(), "0", 2);
        //Seconds in Minute
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.secondOfMinute().getAsText(), "0", 2);
        //Day of the Month
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.dayOfMonth().getAsText(), "0", 2);
        //Month Of the Year
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.monthOfYear().get(), "0", 2);
        //Years since 2000
        stringLeftPadded +=TextUtils.getStringLeftPadded(theDate.yearOfCentury().getAsText(), "0", 2);
        return stringLeftPadded;
    }


    /**
     * The year is not padded, so the layout is yyyyMMdd only for four-digit years.
     */
    public static String getSimplifiedDate(DateTime theDate){
        int iSegment = theDate.getYear();
        String stringLeftPadded = String.valueOf(iSegment);
        //Month of the Year
        iSegment = theDate.getMonthOfYear();
        stringLeftPadded += TextUtils.getStringLeftPadded(String.valueOf(iSegment), "0", 2);
        //Day
        iSegment = theDate.getDayOfMonth();
        stringLeftPadded +=TextUtils.getStringLeftPadded(String.valueOf(iSegment), "0", 2);
        return stringLeftPadded;
    }



    /**
     * Gets current date in UTC time as a plain string<br/>
     * <ul>
     *     <li>id 1 - Hours: 0..23</li>
     *     <li>id 2 - Minutes: 0..59</li>
     *     <li>id 3 - Seconds: 0..59</li>
     *     <li>id 4 - Day: 01 .. 31 </li>
     *     <li>id 5 - Month: 01 .. 12 </li>
     *     <li>id 6 - Year: 0 .. 99 </li>
     * </ul>
     */
    public static String getPlainUTCDateTime(){
        return getPlainUTCDateTime(new Date());
    }


    /**
     * Gets the specified date in UTC time as a plain string<br/>
     * <ul>
     *     <li>id 1 - Hours: 0..23</li>
     *     <li>id 2 - Minutes: 0..59</li>
     *     <li>id 3 - Seconds: 0..59</li>
     *     <li>id 4 - Day: 01 .. 31 </li>
     *     <li>id 5 - Month: 01 .. 12 </li>
     *     <li>id 6 - Year: 0 .. 99 </li>
     * </ul>
     */
    public static String getPlainUTCDateTime(Date theDate){
        // SimpleDateFormat is not thread-safe, so a new one is built on each call. The layout
        // matches getFromString, but that method parses in the default zone, not UTC.
        SimpleDateFormat df = new SimpleDateFormat("HHmmssddMMyy");
        TimeZone tz2 = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz2);
        return df.format(theDate);
    }




    /**
     * Returns null for null, empty or unparseable input instead of throwing.
     */
    public static DateTime getDateTime(String strOffsetDateTime){
        if(strOffsetDateTime!=null && !strOffsetDateTime.equals("")){
            try{
                return new DateTime(strOffsetDateTime);
            }catch(Exception ex){
                return null;
            }
        }else{
            return null;
        }
    }

}
