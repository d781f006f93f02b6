/*
 * Restarts the SIP service after device boot or a connectivity change. onReceive passes the
 * application context to an AsyncTask, which checks the stored quit flag, the connection and the
 * accepted terms in the background. If the check passes, onPostExecute starts SipService from the
 * main thread.
 */
package com.dortevik.office.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.sip.utils.PreferencesProviderWrapper;

public class DeviceStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String intentAction = intent.getAction();

		if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED) ||
				intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
		   ) {
			// Uses the application context because the receiver's own context is only valid during
			// onReceive, and the task outlives that call.
			new StartSeviceTask(context.getApplicationContext()).execute();
		}
	}
	
	class StartSeviceTask extends AsyncTask<Void, Void, Boolean> {
		private Context mAppContext;
		
		public StartSeviceTask(Context context) {
			mAppContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			PreferencesProviderWrapper ppw = new PreferencesProviderWrapper(mAppContext);
			boolean hasBeenQuit = ppw.getPreferenceBooleanValue("has_been_quit", false);
			// Does nothing if the connection is not suitable for incoming calls or the user has
			// quit the app.
			if (ppw.isValidConnectionForIncoming() && !hasBeenQuit) {
				DatabaseManager dbManager = DatabaseManager.getInstance();
				// When either kind of terms is accepted, the database manager is left initialized.
				dbManager.initWithAppContext(mAppContext);
				boolean syncStarted = false;
				// Starts only when inbound or outbound terms are accepted; otherwise the database manager
				// is released again.
				if (dbManager.isTCAccepted(DatabaseManager.TC_TYPE_INBOUND) ||
						dbManager.isTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND)) {
					syncStarted = true;
				}
				
				if (!syncStarted) {
					dbManager.release();
				}
				return syncStarted;
			}

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, where the service is started only when the background check
			// returned true.
			if (result) {
				Intent sip_service_intent = new Intent(mAppContext, SipService.class);
				mAppContext.startService(sip_service_intent);
			}
			super.onPostExecute(result);
		}
		
	}
}
