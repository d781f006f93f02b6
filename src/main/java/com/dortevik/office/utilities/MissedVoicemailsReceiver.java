/*
 * Receives a missed-voicemail broadcast and passes its "extra_missed_count" integer to the
 * VoicemailService singleton, which is obtained with the application context. A missing key reads
 * as 0.
 */
package com.dortevik.office.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortevik.office.services.VoicemailService;

public class MissedVoicemailsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final int missed_count = intent.getExtras().getInt("extra_missed_count");

        VoicemailService.getInstance(context.getApplicationContext()).setVoicemailsCount(missed_count);
    }
}
