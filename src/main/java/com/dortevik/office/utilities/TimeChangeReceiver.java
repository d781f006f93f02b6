package com.dortevik.office.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the shared DateUtils singleton when the system clock or time zone changes.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final DateUtils dateUtils = DateUtils.getInstance();
		// A clock change refreshes the time format, a zone change refreshes the time zone, and any
		// other action does nothing.
		if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			dateUtils.updateTimeFormat();
		} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			dateUtils.updateTimeZone();
		}
		
	}
}
