package com.dortevik.office.analytics;

import android.text.TextUtils;

/**
 * An analytics hit made of category, action, label and value. Each field starts as an empty string
 * until a builder setter replaces it.
 */
public class Event {

	private String mCategory = "";
	private String mAction = "";
	private String mLabel = "";
	private String mValue = "";

	public static final String CATEGORY_AUTO_LOGIN = "Auto Login";
	public static final String CATEGORY_USER_LOGIN = "User Login";
	public static final String CATEGORY_TRANSFER = "Transfer";
	public static final String CATEGORY_HOLD = "Hold";
	public static final String CATEGORY_OUT_CALL = "Outgoing Call Attempt";
	public static final String CATEGORY_INC_CALL = "Incoming Call";
	public static final String CATEGORY_VOICEMAIL = "Voicemail";
	public static final String CATEGORY_CALL_ENDED = "Call Ended";
	public static final String CATEGORY_PREFERENCES = "Preferences";

	/**
	 * Private, so events can only be made through Builder.
	 */
	private Event() {
	}

	public String getCategory() {
		return mCategory;
	}

	public String getAction() {
		return mAction;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;

		if (o != null) {
			if (this == o) {
				equals = true;
			} else {
				if (o instanceof Event) {
					Event other = (Event) o;
					equals = mCategory.equals(other.mCategory) && mAction.equals(other.mAction) && mLabel.equals(other.mLabel) && mValue.equals(other.mValue);
				}
			}
		}

		return equals;
	}

	@Override
	public int hashCode() {
		// Combines all four fields that equals compares, so equal events hash alike.
		int result = 31 + mCategory.hashCode();
		result = 31 * result + mAction.hashCode();
		result = 31 * result + mLabel.hashCode();
		result = 31 * result + mValue.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Empty fields are left out along with their separator. For example, category "Transfer"
		// and action "Hold" give "Transfer - Hold". An empty category with an action present makes
		// the text start with " - ".
		StringBuilder sb = new StringBuilder();

		if (!TextUtils.isEmpty(mCategory)) {
			sb.append(mCategory);
		}
		if (!TextUtils.isEmpty(mAction)) {
			sb.append(" - ");
			sb.append(mAction);
		}
		if (!TextUtils.isEmpty(mLabel)) {
			sb.append(" - ");
			sb.append(mLabel);
		}
		if (!TextUtils.isEmpty(mValue)) {
			sb.append(" - ");
			sb.append(mValue);
		}

		return sb.toString();
	}

	/**
	 * Builder for creating different types of events, depending on application needs.
	 */
	public static class Builder {
		private Event mEvent = new Event();

		/**
		 * Sets event category.
		 * @param category Event category
		 * @return Builder object for chaining method calls
		 */
		public Builder withCategory(String category) {
			mEvent.mCategory = category;
			return this;
		}

		/**
		 * Sets event action.
		 * @param action Event action
		 * @return Builder object for chaining method calls
		 */
		public Builder withAction(String action) {
			mEvent.mAction = action;
			return this;
		}

		/**
		 * Sets event label.
		 * @param label Event label
		 * @return Builder object for chaining method calls
		 */
		public Builder withLabel(String label) {
			mEvent.mLabel = label;
			return this;
		}

		/**
		 * Sets event value.
		 * @param value Event value
		 * @return Builder object for chaining method calls
		 */
		public Builder withValue(String value) {
			mEvent.mValue = value;
			return this;
		}

		/**
		 * Creates event with initialized parameters
		 * @return Event
		 */
		public Event create() {
			// Returns the same instance every time, so any with* call made after create() changes
			// the Event already returned.
			return mEvent;
		}
	}
}
