/*
 * Walks the user through one or more terms pages chosen by the call mode in the launching intent,
 * each shown in a WebView with Accept and Decline buttons. onCreate reads the mode and the
 * prior-acceptance flags, builds parallel lists of page URLs and title resource IDs, and shows the
 * first page. Each accept moves to the next page; accepting the last one starts a background task
 * that marks the device's mode and acceptance flags and saves the mobile through AccountService.
 * On success it returns RESULT_OK, stores the mode and acceptance on a separate thread and
 * finishes; a decline on any page returns RESULT_CANCELED.
 */
package com.dortevik.office;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortevik.office.analytics.AnalyticsHelper;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.device.Device;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.utilities.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class TermsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent key for the CallMode's int value; when it is absent, -1 is passed to
	 * CallMode.fromValue, and a null result makes onCreate throw.
	 */
	public static final String EXTRA_TERMS = "terms";

	/**
	 * Intent keys for the already-accepted flags; an absent key reads as false, so that page is
	 * shown.
	 */
	public static final String IS_OUTBOUND_ACCEPTED = "out";
	public static final String IS_INBOUND_ACCEPTED = "inb";
	public static final String IS_911_ACCEPTED = "911";

	/**
	 * Index shared by mTermsList and mTitles; -1 means no page has been shown yet.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Parallel lists: the URL at index i and the title resource at index i describe the same page.
	 */
	private List<String> mTermsList;
	private List<Integer> mTitles;

	private WebView mWebView;
	private TextView mAcceptView;
	private TextView mDeclineView;

	private AppPreferenceManager.CallMode mCallMode;

	private boolean mIsInboundAccepted = false;
	private boolean mIsOutboundAccepted = false;
	private boolean mIs911Accepted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms);

		Toolbar toolbar = (Toolbar) findViewById(R.id.terms_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			// Throws IllegalArgumentException for a missing or unknown mode, so the activity fails
			// in onCreate rather than showing an empty flow.
			mCallMode = getCallModeFromIntent(getIntent());
			Bundle bundle = callingIntent.getExtras();
			if (bundle != null) {
				mIsOutboundAccepted = callingIntent.getExtras().getBoolean(IS_OUTBOUND_ACCEPTED);
				mIsInboundAccepted = callingIntent.getExtras().getBoolean(IS_INBOUND_ACCEPTED);
				mIs911Accepted = callingIntent.getExtras().getBoolean(IS_911_ACCEPTED);
			}
		}

		// Must run after the flags above are read, because the page selection depends on them.
		fillTermsList(mCallMode);

		mWebView = (WebView) findViewById(R.id.terms_web_view);
		mAcceptView = (TextView) findViewById(R.id.terms_accept_view);
		mDeclineView = (TextView) findViewById(R.id.terms_decline_view);

		mAcceptView.setOnClickListener(this);
		mDeclineView.setOnClickListener(this);

		// Shows the first page; with an empty list this is a no-op and the first Accept goes
		// straight to saving.
		showNextTerms();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// track the currently shown terms screen again when returning to it
		if (mTitles.size() > 0 && mCurrentPosition >= 0) {
			AnalyticsHelper.trackTnCScreenByTitle(mTitles.get(mCurrentPosition));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Treats the toolbar Up arrow like Back, which leaves the result unset; the super call
		// still supplies the return value.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Compares by identity, so only these two views trigger a response.
		if (v == mAcceptView) {
			onAcceptButtonClicked();
		} else if (v == mDeclineView) {
			onDeclineButtonClicked();
		}
	}

	private static AppPreferenceManager.CallMode getCallModeFromIntent(Intent intent) {
		AppPreferenceManager.CallMode callMode = null;
		if (intent != null) {
			// Uses -1 when the extra is missing, leaving the decision to fromValue.
			int intModeValue = intent.getIntExtra(EXTRA_TERMS, -1);
			callMode = AppPreferenceManager.CallMode.fromValue(intModeValue);
		}
		if (callMode == null) {
			throw new IllegalArgumentException("You should pass valid CallMode value as EXTRA_TERMS intent parameter.");
		}

		return callMode;
	}

	private void fillTermsList(AppPreferenceManager.CallMode callMode) {
		mTermsList = new ArrayList<String>();
		mTitles = new ArrayList<Integer>();

		boolean isTCNeverBeenAccepted = AccountService.getInstance().isTCNeverBeenAccepted();

		// A page is added when its terms are not yet accepted, or when terms were never accepted
		// at all, and the mode covers it. Example: OUTBOUND, outbound accepted, 911 not,
		// never-accepted false gives only the 911 page.
		if ((!mIsInboundAccepted || isTCNeverBeenAccepted) && (callMode == AppPreferenceManager.CallMode.INBOUND || callMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND)) {
			mTermsList.add("file:///android_asset/ooma_inbound_tos.html");
			mTitles.add(R.string.terms_inbound_title);
		}
		if ((!mIsOutboundAccepted || isTCNeverBeenAccepted) && (callMode == AppPreferenceManager.CallMode.OUTBOUND || callMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND)) {
			mTermsList.add("file:///android_asset/ooma_outbound_tos.html");
			mTitles.add(R.string.terms_outbound_title);
		}
		if ((!mIs911Accepted || isTCNeverBeenAccepted) && (callMode == AppPreferenceManager.CallMode.OUTBOUND || callMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND)) {
			mTermsList.add("file:///android_asset/ooma_911_disclaimer.html");
			mTitles.add(R.string.terms_911_title);
		}
	}

	private void showNextTerms() {
		// At the last page, or with an empty list (-1 + 1 == 0), nothing changes.
		if (mCurrentPosition + 1 == mTermsList.size()) {
			return;
		}

		mCurrentPosition++;

		int title = mTitles.get(mCurrentPosition);

		mWebView.loadUrl(mTermsList.get(mCurrentPosition));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}

		AnalyticsHelper.trackTnCScreenByTitle(title);
	}

	private void onAcceptButtonClicked() {
		if (mTitles.size() > 0 && mCurrentPosition >= 0) {
			AnalyticsHelper.trackTnCByScreenAcceptanceTitle(mTitles.get(mCurrentPosition), true);
		}

		// On the last page the buttons are disabled so a second tap cannot start another save
		// while the task runs.
		if (mCurrentPosition + 1 == mTermsList.size()) {
			mAcceptView.setEnabled(false);
			mDeclineView.setEnabled(false);
			new SaveCallModeTask().execute(mCallMode);
		} else {
			showNextTerms();
		}
	}

	private void onDeclineButtonClicked() {
		if (mTitles.size() > 0 && mCurrentPosition >= 0) {
			AnalyticsHelper.trackTnCByScreenAcceptanceTitle(mTitles.get(mCurrentPosition), false);
		}

		// Declining any page cancels the whole flow, including pages already accepted.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Inner class so it can reach the activity's views, progress dialog and saveModeToPreferences.
	 */
	private class SaveCallModeTask extends AsyncTask<AppPreferenceManager.CallMode, Void, Boolean> {

		private AppPreferenceManager.CallMode currentCallMode;

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.terms_and_conditions, R.string.terms_accepting);
		}

		@Override
		protected Boolean doInBackground(AppPreferenceManager.CallMode... callMode) {
			// Only the first argument is used; it is kept for onPostExecute.
			currentCallMode = callMode[0];

			Mobile mobile = AccountService.getInstance().getMobile();
			Device device = mobile.getDevice();
			// INBOUND leaves the outbound and 911 acceptance flags as they were, and OUTBOUND
			// leaves inbound acceptance as it was; only the enabled flags are set in every branch.
			if (currentCallMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND) {
				device.setOutboundEnabled(true);
				device.setInboundEnabled(true);
				device.setInboundTcAccepted(true);
				device.setOutboundTcAccepted(true);
				device.set911TcAccepted(true);
			} else if (currentCallMode == AppPreferenceManager.CallMode.INBOUND) {
				device.setInboundEnabled(true);
				device.setOutboundEnabled(false);
				device.setInboundTcAccepted(true);
			} else if (currentCallMode == AppPreferenceManager.CallMode.OUTBOUND) {
				device.setInboundEnabled(false);
				device.setOutboundEnabled(true);
				device.set911TcAccepted(true);
				device.setOutboundTcAccepted(true);
			}
			// The save's boolean result decides success in onPostExecute.
			return AccountService.getInstance().setMobile(mobile);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				// Re-enabled on failure so the user can retry or decline.
				mAcceptView.setEnabled(true);
				mDeclineView.setEnabled(true);
			}
			dismissProgressDialog();
			if (success) {
				setResult(Activity.RESULT_OK);
				// Started on its own thread and not awaited, so finish() runs before the
				// preferences and database writes complete.
				saveModeToPreferences(currentCallMode);
				finish();
			} else {
				DialogUtils.createDialogWithMessage(TermsActivity.this, null,
						TermsActivity.this.getString(R.string.terms_failed_to_accpet),
						null, getString(R.string.cancel_button)).show();
			}
		}
	}

	private void saveModeToPreferences(final AppPreferenceManager.CallMode callMode) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AccountService.getInstance().setTCAccepted();

				final AppPreferenceManager appPreferenceManager = AppPreferenceManager.getInstance();
				// Stores the enum ordinal as a string, not the int value read from EXTRA_TERMS.
				final String strModeValue = String.valueOf(callMode.ordinal());
				appPreferenceManager.putString("settings_calling_mode", strModeValue);
				DatabaseManager databaseManager = DatabaseManager.getInstance();
				// The database acceptance types mirror the device flags set for the same mode in
				// doInBackground.
				if (callMode == AppPreferenceManager.CallMode.INBOUND) {
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
				} else if (callMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND) {
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_911);
				} else if (callMode == AppPreferenceManager.CallMode.OUTBOUND) {
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
					databaseManager.setTCAccepted(DatabaseManager.TC_TYPE_911);
				}
			}
		});

		thread.start();
	}
}
