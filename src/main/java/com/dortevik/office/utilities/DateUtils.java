/*
 * Holds shared date and time formatters for the app as a lazily created singleton. initWithContext
 * stores a context, then updateTimeFormat follows the device's 12/24-hour setting by rebuilding
 * the three formatters that include a time of day. After that, updateTimeZone applies the device
 * default zone to every formatter except the call-log one, which is pinned to UTC. The formatter
 * fields are static, so a new instance after release still sees the last configured formatters.
 */
package com.dortevik.office.utilities;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private final static String TIME_12_FORMAT = "h:mm a";
    private final static String TIME_24_FORMAT = "HH:mm";
    /**
     * Not final: updateTimeFormat replaces this and the other two non-final formatters when the
     * hour setting changes.
     */
    private static SimpleDateFormat sTimeFormat = new SimpleDateFormat(TIME_12_FORMAT, Locale.US);
    private final static SimpleDateFormat sDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
    private final static SimpleDateFormat sDayFormatVmList = new SimpleDateFormat("EEEE", Locale.US);
    private final static SimpleDateFormat sDateFormatVmList = new SimpleDateFormat("MMM dd, yy", Locale.US);
    private static SimpleDateFormat sDateFormatVmPlay = new SimpleDateFormat(TIME_12_FORMAT + ", EEEE, \nMMMM dd, yyyy ", Locale.US);
    private static SimpleDateFormat sDataContactHistoryFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy, " + TIME_12_FORMAT, Locale.US);
    private final static SimpleDateFormat sDateCallLogsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public static final int DAYS_IN_WEEK = 7;

    /**
     * One shared Calendar, reused by getDay.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private Context mContext;

    private static DateUtils sInstance;

    public static DateUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DateUtils();
        }

        return sInstance;
    }

    /**
     * Must run before updateTimeFormat can do anything; without a context that method only logs an
     * error.
     */
    public void initWithContext(final Context context) {
        mContext = context;
        init();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        // Only drops the singleton reference. The static formatters keep their settings, and the
        // next getInstance returns an instance with no context.
        sInstance = null;
    }

    /**
     * Format first, then zone. updateTimeFormat creates fresh formatters, and updateTimeZone then
     * sets the zone on those new instances.
     */
    private void init() {
        updateTimeFormat();
        updateTimeZone();
    }

    public void updateTimeFormat() {
        if (mContext == null) {
            Log.e("DateUtils", "DateUtils service is not initialized!");
        } else {
            // For example, a device in 24-hour mode shows "14:05" where 12-hour mode shows "2:05
            // PM".
            String strFormat = DateFormat.is24HourFormat(mContext) ? TIME_24_FORMAT : TIME_12_FORMAT;

            sTimeFormat = new SimpleDateFormat(strFormat, Locale.US);
            sDateFormatVmPlay = new SimpleDateFormat(strFormat + ", EEEE, \nMMMM dd, yyyy ", Locale.US);
            sDataContactHistoryFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy, " + strFormat, Locale.US);
        }
    }

    public void updateTimeZone() {
        final TimeZone timeZone = TimeZone.getDefault();
        
        sTimeFormat.setTimeZone(timeZone);
        sDateFormat.setTimeZone(timeZone);
        sDayFormatVmList.setTimeZone(timeZone);
        sDateFormatVmList.setTimeZone(timeZone);
        sDateFormatVmPlay.setTimeZone(timeZone);
        sDataContactHistoryFormat.setTimeZone(timeZone);
        // The call-log pattern has no zone field, so timestamps are read and written as UTC no
        // matter where the device is.
        sDateCallLogsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the day of the year, 1 to 366, in the default zone. For example, February 1 gives
     * 32. The same day in different years gives the same value.
     */
    public int getDay(final Date date) {
        mCalendar.setTime(date);

        return mCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public SimpleDateFormat getTimeFormat() {
        return sTimeFormat;
    }

    public SimpleDateFormat getDateFormat() {
        return sDateFormat;
    }

    public SimpleDateFormat getDayFormatVmList() {
        return sDayFormatVmList;
    }

    public SimpleDateFormat getDateFormatVmList() {
        return sDateFormatVmList;
    }

    public SimpleDateFormat getDateFormatVmPlay() {
        return sDateFormatVmPlay;
    }
    
    public SimpleDateFormat getDataContactHistoryFormat() {
        return sDataContactHistoryFormat;
    }

    public SimpleDateFormat getDateCallLogsFormat() {
        return sDateCallLogsFormat;
    }
}
