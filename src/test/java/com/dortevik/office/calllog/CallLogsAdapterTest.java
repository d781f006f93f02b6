/*
 * Checks how the call log adapter groups entries and labels days. It feeds the adapter lists that
 * Gson parses from JSON using the "yyyy-MM-dd HH:mm" date pattern. One test counts rows to show
 * that two calls from one number fold into a single row only when both fall on the same day. The
 * other test inflates each row and reads its date title.
 */
package com.dortevik.office.calllog;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.models.calllog.CallLog;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CallLogsAdapterTest {

    @Test
    public void callsFromOneNumberMergeOnlyOnTheSameDay() {
        CallLogsAdapter adapter = new CallLogsAdapter(RuntimeEnvironment.getApplication(), null);
        // The two calls are a month apart, March 5 and February 5 at noon, so they stay two rows.
        // The next pair, 12:00 and 09:00 on March 5, collapses to one row.
        adapter.updateCallLogs(calls("2024-03-05 12:00", "2024-02-05 12:00"));
        assertEquals(2, adapter.getCount());
        adapter.updateCallLogs(calls("2024-03-05 12:00", "2024-03-05 09:00"));
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void aDateHeaderHeadsEachNewDay() {
        // getView inflates row layouts here, so this adapter gets a context that carries the app
        // theme, unlike the count-only test.
        CallLogsAdapter adapter = new CallLogsAdapter(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        // The first entry is stamped with the current minute so that its day is labelled "Today".
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        adapter.updateCallLogs(logs("[{type: 'missed', remote_number: '4155550123', start_time: '" + now + "'},"
                + " {type: 'incoming', remote_number: '4155550123', start_time: '2024-03-05 12:00'},"
                + " {type: 'outgoing', remote_number: '2125550188', start_time: '2024-03-05 09:00'}]"));

        assertEquals("Today", header(adapter, 0).getText().toString());
        assertEquals("March 05, 2024", header(adapter, 1).getText().toString());
        // The third row shares March 5 with the second row, so its date title is hidden rather
        // than repeated.
        assertEquals(View.GONE, header(adapter, 2).getVisibility());
    }

    private static TextView header(CallLogsAdapter adapter, int position) {
        return (TextView) adapter.getView(position, null, null).findViewById(R.id.call_log_item_date_title);
    }

    private static List<CallLog> calls(String newer, String older) {
        return logs("[{type: 'missed', remote_number: '4155550123', start_time: '" + newer + "'},"
                + " {type: 'incoming', remote_number: '4155550123', start_time: '" + older + "'}]");
    }

    private static List<CallLog> logs(String json) {
        // Gson's fromJson accepts the single quotes and unquoted keys used above, and it parses
        // start_time with the same pattern the tests write.
        return Arrays.asList(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, CallLog[].class));
    }
}
