/*
 * Keeps a static list of processors and forwards every screen or event to each one in registration
 * order, then logs it. unregisterAll releases each processor and empties the list, after which
 * tracking calls only log.
 */
package com.dortevik.office.analytics;

import com.dortevik.office.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {

	private static final List<IAnalyticsProcessor> mProcessors = new ArrayList<IAnalyticsProcessor>();

	public static void registerProcessor(IAnalyticsProcessor processor) {
		// Null is ignored; duplicates are not checked, so a processor added twice receives every
		// call twice.
		if (processor != null) {
			mProcessors.add(processor);
			OomaLog.d("Analytics Processor added: " + processor.getClass().getSimpleName());
		}
	}

	public static void unregisterAll() {
		for (IAnalyticsProcessor processor : mProcessors) {
			processor.release();
		}
		mProcessors.clear();
		OomaLog.d("Analytics release");
	}

	public static void trackScreen(String screenName) {
		for (IAnalyticsProcessor processor : mProcessors) {
			processor.trackScreen(screenName);
		}
		OomaLog.d("Analytics Screen: " + screenName);
	}

	public static void trackEvent(Event event) {
		for (IAnalyticsProcessor processor : mProcessors) {
			processor.trackEvent(event);
		}
		// The log line shows only the category and label, not the action.
		OomaLog.d("Analytics Event: " + event.getCategory() + " " + event.getLabel());
	}

}
