/*
 * Checks that TimeChangeReceiver refreshes the formatters held by the DateUtils singleton. After
 * the 12/24-hour system setting becomes "24" and ACTION_TIME_CHANGED arrives, the time pattern is
 * HH:mm. After the default zone changes and ACTION_TIMEZONE_CHANGED arrives, the date format
 * reports the new zone.
 */
package com.dortevik.office.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {

    @Test
    public void timeSetAndZoneChangeReachTheFormatters() {
        Context context = RuntimeEnvironment.getApplication();
        DateUtils dateUtils = DateUtils.getInstance();
        dateUtils.initWithContext(context);

        // "24" selects the 24-hour clock, which the receiver has to turn into the pattern HH:mm.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        new TimeChangeReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals("HH:mm", dateUtils.getTimeFormat().toPattern());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        new TimeChangeReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals("Asia/Tokyo", dateUtils.getDateFormat().getTimeZone().getID());
        dateUtils.release();
    }
}
