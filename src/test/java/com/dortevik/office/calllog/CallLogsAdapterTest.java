package com.dortevik.office.calllog;

import static org.junit.Assert.assertEquals;

import com.dortevik.office.models.calllog.CallLog;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogsAdapterTest {

    @Test
    public void callsFromOneNumberMergeOnlyOnTheSameDay() {
        CallLogsAdapter adapter = new CallLogsAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.updateCallLogs(calls("2024-03-05 12:00", "2024-02-05 12:00"));
        assertEquals(2, adapter.getCount());
        adapter.updateCallLogs(calls("2024-03-05 12:00", "2024-03-05 09:00"));
        assertEquals(1, adapter.getCount());
    }

    private static List<CallLog> calls(String newer, String older) {
        String json = "[{type: 'missed', remote_number: '4155550123', start_time: '" + newer + "'},"
                + " {type: 'incoming', remote_number: '4155550123', start_time: '" + older + "'}]";
        return Arrays.asList(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, CallLog[].class));
    }
}
