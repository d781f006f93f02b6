/*
 * Lets the user pick a calling mode from three radio buttons and hands that choice to
 * TermsActivity. A selection shows a progress dialog and reads the inbound, outbound and 911
 * acceptance flags from DatabaseManager on a background thread. It then starts TermsActivity for a
 * result, with the mode and the three flags as extras. When TermsActivity returns, the group is
 * unchecked, and only RESULT_OK moves on to HomeActivity and closes this screen.
 */
package com.dortevik.office;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RadioGroup;

import com.dortevik.office.analytics.AnalyticsHelper;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.AnalyticsService;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.home.HomeActivity;

public class CallingModeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Request code checked in onActivityResult, so only the result of the terms screen resets the
     * radio group.
     */
    private final static int TERMS_REQUEST_CODE = 10;

    private RadioGroup mCallingGroup;
    /**
     * Maps each radio button id to its CallMode, and onCheckedChanged looks the checked id up
     * here. Every button in the group needs an entry, or the lookup yields null.
     */
    private final SparseArray<AppPreferenceManager.CallMode> mRadioModes = new SparseArray<>();
    
    {
        mRadioModes.put(R.id.calling_mode_radio_inbound_only, AppPreferenceManager.CallMode.INBOUND);
        mRadioModes.put(R.id.calling_mode_radio_outbound_only, AppPreferenceManager.CallMode.OUTBOUND);
        mRadioModes.put(R.id.calling_mode_radio_inbound_and_outbound, AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_mode);

        mCallingGroup = (RadioGroup)findViewById(R.id.calling_mode_radio_group);
        mCallingGroup.setOnCheckedChangeListener(this);        
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.trackScreen("Calling Mode");
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still shown by the background lookup before the window is torn
        // down.
        dismissProgressDialog();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    
        // Stops the AnalyticsService that OomaSplash starts, when the user backs out of this
        // screen.
        Intent i = new Intent(this, AnalyticsService.class);
        stopService(i);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // NO_ID means the group was cleared rather than checked, so only a real selection starts
        // the lookup.
        if (checkedId != RadioGroup.NO_ID) {
            // The user has made a selection
            final AppPreferenceManager.CallMode checkedCallMode = mRadioModes.get(checkedId);
            
            // Fields of the task carry the three flags from doInBackground, on the worker thread,
            // to onPostExecute, on the UI thread.
            new AsyncTask<Void, Void, Void>() {
                boolean isInboundAccepted = false;
                boolean isOutboundAccepted = false;
                boolean is911Accepted = false;
                
                @Override
                protected void onPreExecute() {
                    CallingModeActivity.this.showProgressDialog(R.string.loading, R.string.please_wait);
                };
                
                @Override
                protected Void doInBackground(Void... params) {
                    DatabaseManager databaseManager = DatabaseManager.getInstance();
                    isInboundAccepted = databaseManager.isTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
                    isOutboundAccepted = databaseManager.isTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
                    is911Accepted = databaseManager.isTCAccepted(DatabaseManager.TC_TYPE_911);                        
                    return null;
                }

                protected void onPostExecute(Void result) {
                    CallingModeActivity.this.dismissProgressDialog();
                    
                    AnalyticsHelper.trackCallModeByEnum(checkedCallMode);
                
                    Intent callModeIntent = new Intent(CallingModeActivity.this, TermsActivity.class);
                    // The mode travels as its enum ordinal, so TermsActivity must decode it with
                    // the same CallMode order. Reordering the enum constants changes what each
                    // number means.
                    callModeIntent.putExtra("terms", checkedCallMode.ordinal());
                    callModeIntent.putExtra("inb", isInboundAccepted);
                    callModeIntent.putExtra("out", isOutboundAccepted);
                    callModeIntent.putExtra("911", is911Accepted);
                    startActivityForResult(callModeIntent, TERMS_REQUEST_CODE);
                                 
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TERMS_REQUEST_CODE) {
            // The listener is detached while clearing so the reset never reaches onCheckedChanged,
            // then re-attached so the next tap works. The group is cleared on every result, so
            // coming back without RESULT_OK leaves no mode selected.
            mCallingGroup.setOnCheckedChangeListener(null);
            mCallingGroup.clearCheck();
            mCallingGroup.setOnCheckedChangeListener(this);
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        }
    }
}
