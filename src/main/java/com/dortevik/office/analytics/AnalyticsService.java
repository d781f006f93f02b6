/*
 * Registers the analytics processors once when the service is created and releases them all when
 * it is destroyed, so the processor set exists only while the service runs.
 */
package com.dortevik.office.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the analytics processors registered while it runs. They are registered in onCreate, not
 * onStartCommand, because the service is started again on every screen that starts it and
 * AnalyticsManager does not filter duplicates.
 */
public class AnalyticsService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsManager.registerProcessor(new GoogleAnalyticsProcessor(getApplicationContext()));
		AnalyticsManager.registerProcessor(new LocalAnalyticsProcessor());
	}

	@Override
	public void onDestroy() {
		// Releases every processor, which saves the local session file.
		AnalyticsManager.unregisterAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started and stopped, never bound.
		return null;
	}
}
