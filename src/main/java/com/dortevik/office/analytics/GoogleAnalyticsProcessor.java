package com.dortevik.office.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dortevik.office.R;
import com.dortevik.office.utilities.OomaLog;

import java.util.HashMap;

/**
 * Sends screens and events to Google Analytics through a single tracker, created on first use and
 * then reused.
 */
public class GoogleAnalyticsProcessor implements IAnalyticsProcessor {

	private Context mAppContext;
	private final HashMap<GATrackerName, Tracker> mTrackers = new HashMap<GATrackerName, Tracker>();

	private enum GATrackerName {
		DEFAULT
	}

	public GoogleAnalyticsProcessor(Context appContext) {
		mAppContext = appContext;
	}

	/**
	 * Track screen
	 *
	 * @param screenName The title of the user visible screen or view
	 */
	@Override
	public void trackScreen(String screenName) {
		Tracker tracker = getGATracker(GATrackerName.DEFAULT);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Track event
	 *
	 * @param event Event object describe event.
	 */
	@Override
	public void trackEvent(Event event) {
		Tracker tracker = getGATracker(GATrackerName.DEFAULT);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

		String category = event.getCategory();
		if (!TextUtils.isEmpty(category)) {
			builder.setCategory(category);
		}

		String action = event.getAction();
		if (!TextUtils.isEmpty(action)) {
			builder.setAction(action);
		}

		String label = event.getLabel();
		if (!TextUtils.isEmpty(label)) {
			builder.setLabel(label);
		}

		// The value must be a numeric string. Non-numeric text is logged and dropped, and negative
		// numbers are dropped silently; the hit is still sent without a value.
		String value = event.getValue();
		if (!TextUtils.isEmpty(value)) {
			try {
				long evenValue = Long.parseLong(value);
				if (evenValue >= 0) {
					builder.setValue(evenValue);
				}
			} catch (NumberFormatException ex) {
				OomaLog.e("Cannot parse Google Analytics event value: " + ex.getMessage());
			}
		}

		tracker.send(builder.build());
	}

	/**
	 * Release resources of the processor.
	 */
	@Override
	public void release() {
	}

	/**
	 * Create Google Analytics tracker with predefined properties stored in the "ga_default_tracker"
	 * xml resource and return instance associated with tracker.
	 *
	 * @param trackerName Google Analytics tracker name as defined in the enum {@link GATrackerName}
	 * @return Tracker instance
	 */
	private Tracker getGATracker(GATrackerName trackerName) {
		// Locks the map so that concurrent first calls create only one tracker.
		synchronized (mTrackers) {
			if (!mTrackers.containsKey(trackerName)) {
				Tracker tracker = null;
				// Only DEFAULT has a tracker configuration, so no other name ever gets an entry.
				if (GATrackerName.DEFAULT.equals(trackerName)) {
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(mAppContext);
					// Set before the tracker is created, each time a tracker is created.
					analytics.getLogger().setLogLevel(0);
					tracker = analytics.newTracker(R.xml.ga_default_tracker);
				}
				if (tracker != null) {
					mTrackers.put(trackerName, tracker);
				}
			}
			return mTrackers.get(trackerName);
		}
	}

}
