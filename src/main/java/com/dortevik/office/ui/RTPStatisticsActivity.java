/*
 * Shows stored RTP call statistics as selectable text filling the whole screen, reading them once
 * when the activity is created.
 */
package com.dortevik.office.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.services.AppPreferenceManager;

public class RTPStatisticsActivity extends BaseActivity {

	private TextView mRTPStatView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams statParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRTPStatView = new TextView(this);
		mRTPStatView.setLayoutParams(statParams);
		// Selectable text lets the user copy the statistics out.
		mRTPStatView.setTextIsSelectable(true);
		setContentView(mRTPStatView);
		printStatisticsData();
	}

	/**
	 * Prints saved statistics data
	 */
	private void printStatisticsData() {
		String callStats = AppPreferenceManager.getInstance().getString("call_rtp_stat", "");
		// A missing key yields the "" default, so both an absent and an empty stored value show
		// the empty-statistics message instead of a blank screen.
		if (TextUtils.isEmpty(callStats)) {
			callStats = getString(R.string.rtp_statistics_msg_empty);
		}
		mRTPStatView.setText(callStats);
	}
}
