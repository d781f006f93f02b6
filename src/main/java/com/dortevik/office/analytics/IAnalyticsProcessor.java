package com.dortevik.office.analytics;

/**
 * A destination for analytics hits. AnalyticsManager.unregisterAll calls release before dropping
 * the processor.
 */
public interface IAnalyticsProcessor {

	/**
	 * Track screen
	 *
	 * @param screenName The title of the user visible screen or view
	 */
	void trackScreen(String screenName);

	/**
	 * Track event
	 *
	 * @param event Event object describe event.
	 */
	void trackEvent(Event event);

	/**
	 * Release resources of the processor.
	 */
	void release();

}
