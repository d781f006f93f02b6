/*
 * Shows one contact's details screen: name, photo, organization, a tappable header row per phone
 * number or email, and a list of past calls beneath when the launching intent carries call logs.
 * Each intent goes through updateData, which parses the call logs into the adapter, reads the
 * Contact extra, and either builds the header at once or loads numbers and organization from the
 * device contacts in a background task. A bound SIP service handle is shared with the header rows
 * so they can place calls, and the options menu's add-to-contacts and favorite items are derived
 * from the current contact. Coming back after the screen was stopped re-reads local contact info
 * and may run updateData again with a rebuilt contact.
 */
package com.dortevik.office.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.CircleTransform;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DateUtils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailsOffice extends BaseActivity {

    private static final boolean DEBUG = true;
    private static final String TAG = ContactDetailsOffice.class.getSimpleName();
    /**
     * Appended to a phone type label, so "Mobile" is shown as "Mobile:".
     */
    private static final String COLON = ":";

    private TextView mContactName;
    private TextView mOrganization;
    private ImageView mContactImage;
    private ListView mNumberList;
    private ProgressBar mProgress;
    private Context mContext;
    private CallLogAdapter mAdapter;

    /**
     * Kept so that initHeader can remove the previous header before it adds a new one.
     */
    private LinearLayout mHeaderView;

    private String mAccountId;
    /**
     * Null until the binding completes and again after an unexpected disconnect; header rows pass
     * it to CallUtils.makeCall.
     */
    private ISipService mService;
    private Contact mContact;
    /**
     * Set by updateData and cleared in onStop, so the first onResume after a fresh update skips
     * the local re-read, while a resume after a stop performs it.
     */
    private boolean mIsAlreadyUpdated;
    /**
     * Only selects the analytics action text when a call is placed.
     */
    private boolean mIsCallLog;
    /**
     * Drives the add-to-contact item's visibility in onPrepareOptionsMenu.
     */
    private boolean mIsNeedToAddContact;
    /**
     * Mirrors the favorite icon. CheckFavoriteTask sets it from the database, and each tap flips
     * it before the database write is queued.
     */
    private boolean mIsFavorite;

    private MenuItem mFavorite;

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ISipService.Stub.asInterface(binder);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private void connectService() {
        // setPackage limits the implicit action to a service inside this app's own package.
        Intent sipService = new Intent("com.dortevik.office.sip.service.SipService").setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not already running; mService is filled in
        // asynchronously through mConnection.
        bindService(sipService, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an access token, the activity starts the splash flow and finishes before any
        // view is set or the service is bound.
        if (!hasAccessToken()) {
            startOomaSplash(savedInstanceState);
            finish();
        } else {
            setContentView(R.layout.ooma_contact_detail);
            connectService();
            mContext = this;

            Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
            // The account id is read once here and used for every favorite lookup and write.
            mAccountId = AccountService.getInstance().getSipProfile().acc_id;
            initViews();
            // Because updateData sets mIsAlreadyUpdated, the onResume that follows creation does
            // not redo the local lookup.
            updateData(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNumberList != null) {
            // Redraws rows that are already shown, so they reflect anything that changed while the
            // screen was hidden.
            mNumberList.invalidateViews();
        }
        if (!mIsAlreadyUpdated) {
            updateContactWithLocalInfo();
            invalidateOptionsMenu();
        }

        // Receives mService as it is at this moment, which can still be null right after onCreate
        // because binding is asynchronous.
        CallUtils.showDialogIfNeeded(this, mService);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forces the next onResume to re-read local contact data, since the device contacts may
        // have changed while the screen was stopped.
        mIsAlreadyUpdated = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addToContactItem = menu.findItem(R.id.contact_details_add_to_contact);
        // invalidateOptionsMenu in onResume and onNewIntent brings this visibility back in line
        // with the current contact.
        addToContactItem.setVisible(mIsNeedToAddContact);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_details_menu, menu);
        // Stored so that CheckFavoriteTask and the tap handler can change its icon later.
        mFavorite = menu.findItem(R.id.contact_details_fav);
        if (mContact != null) {
            ArrayList<com.dortevik.office.models.Number> numbers = mContact.getNumbers();
            if (numbers != null && !numbers.isEmpty()) {
                com.dortevik.office.models.Number number = numbers.get(0);
                // The item is hidden when the first entry has data type 2, when the name equals
                // the lookup key, or when the number is "Restricted". When mContact is null,
                // neither branch runs and the item keeps its menu default.
                if (number.getDataType() == 2
                        || mContact.getName().equals(mContact.getLookUpKey())
                        || "Restricted".equals(number.getNumber())) {
                    mFavorite.setVisible(false);
                } else {
                    new CheckFavoriteTask().execute();
                }
            } else {
                // The stored favorite state is read in the background wherever the item shows;
                // the icon is set when the task finishes.
                new CheckFavoriteTask().execute();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.contact_details_add_to_contact:
                if (mContact != null) {
                    ArrayList<com.dortevik.office.models.Number> numbers = mContact.getNumbers();
                    if (numbers != null && !numbers.isEmpty()) {
                        // Only the first number is offered for adding to the device contacts.
                        ContactUtils.addToContacts(this, numbers.get(0).getNumber());
                    }
                }
                break;
            case R.id.contact_details_fav:
                // The icon and the flag flip at once on the UI thread; the database writes run in
                // tap order on the serial background executor.
                mFavorite.setIcon(
                        mIsFavorite ? R.drawable.fav_normal : R.drawable.fav_selected);
                // The previous state is captured so the background write matches the state the
                // user saw. Tapping from favorite removes the entry; tapping from not-favorite
                // adds it.
                final boolean isFavorite = mIsFavorite;
                mIsFavorite = !mIsFavorite;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isFavorite) {
                            DatabaseManager.getInstance().removeFavorite(mAccountId, mContact);
                        } else {
                            DatabaseManager.getInstance().addContactToFav(mContact, mAccountId);
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Every case falls through to the superclass, and its result is what gets returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // getIntent() then returns this intent, whose call logs updateContactWithLocalInfo reads;
        // the menu is rebuilt for the new contact.
        setIntent(intent);
        updateData(intent);
        invalidateOptionsMenu();
        // Calling super after the update does not change what this activity shows.
        super.onNewIntent(intent);
    }

    private void initViews() {
        Log.d(TAG, "initViews");
        mContactName = (TextView) findViewById(R.id.name);
        mOrganization = (TextView) findViewById(R.id.organization);
        mContactImage = (ImageView) findViewById(R.id.image);
        mNumberList = (ListView) findViewById(R.id.contact_number_list);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void updateData(Intent intent) {
        Log.d(TAG, "updateData");

        // The extra is a JSON list of CallLog. Its presence switches to call-log mode and is the
        // only place the adapter is created; without it an earlier intent's adapter is dropped.
        String callLogsStr = intent.getStringExtra("contact_call_logs");
        if (callLogsStr != null) {
            // Call-log mode: the title switches and each CallLog becomes a row in the list below
            // the header.
            setTitle(R.string.contact_callog_details_title);
            // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // CallLog objects instead of plain maps.
            Type listType = new TypeToken<List<CallLog>>() {
            }.getType();
            List<CallLog> callLog = new Gson().fromJson(callLogsStr, listType);
            mAdapter = new CallLogAdapter(mContext, callLog);
            AnalyticsManager.trackScreen("Call Log Detail");
            mIsCallLog = true;
        } else {
            setTitle(R.string.contact_details_title);
            mAdapter = null;
            AnalyticsManager.trackScreen("Call Contact Detail");
            mIsCallLog = false;
        }

        // A missing extra leaves mContact null; the views keep their previous content and only a
        // debug line is logged.
        mContact = intent.getParcelableExtra("contact_extra");

        if (mContact != null) {
            mContactName.setText(mContact.getName());

            // An invalid lookup key is replaced by null, so both the photo load and
            // LoadContactDataTask receive null.
            String lookupKey = ContactUtils.isValidLookUpKey(mContact.getLookUpKey()) ? mContact
                    .getLookUpKey()
                    : null;
            updatePhoto(lookupKey);
            ArrayList<com.dortevik.office.models.Number> numbersList = mContact.getNumbers();
            if (numbersList == null || numbersList.size() == 0) {
                // With no numbers, the header and the adapter are attached once the background
                // contact query finishes, and mIsNeedToAddContact keeps its earlier value.
                new LoadContactDataTask(lookupKey, this).execute();
            } else {
                initHeader(numbersList);
                // In contact mode mAdapter is null, so the list shows only the header.
                mNumberList.setAdapter(mAdapter);
                mIsNeedToAddContact = numbersList.get(0).getDataType() != 2;
            }
            if (mIsNeedToAddContact) {
                // The add item stays visible only when the name equals the lookup key. For
                // example, a first number of type 0 with name and key both equal to the same
                // digits gives true; if the name differs, it gives false.
                mIsNeedToAddContact = mContact.getName().equals(mContact.getLookUpKey());
            }

            mIsAlreadyUpdated = true;
        } else {
            Log.d(TAG, "updateData: contact is null");
        }
    }

    private void updatePhoto(String lookupKey) {
        // Builds a contacts lookup URI from the key, which Picasso resolves to the contact photo.
        Uri uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                lookupKey);

        // The placeholder shows until the image loads, and CircleTransform is applied to the
        // loaded bitmap.
        Picasso.with(this).load(uri)
                .placeholder(R.drawable.userpic_big).transform(new CircleTransform()).into(mContactImage);
    }

    private void initHeader(ArrayList<com.dortevik.office.models.Number> numbers) {
        // This call runs again on every updateData, so the old header is removed first; otherwise
        // each update would stack another copy above the list.
        if (mNumberList.getHeaderViewsCount() != 0 && mHeaderView != null) {
            mNumberList.removeHeaderView(mHeaderView);
        }

        mHeaderView = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        mHeaderView.setLayoutParams(params);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);

        int size = numbers.size();
        for (int i = 0; i < size; i++) {
            // One row is inflated per entry, in list order. It shows the type label (hidden when
            // empty) and the number as formatted by ContactUtils.
            View v = getLayoutInflater().inflate(R.layout.ooma_contact_phone_item, null);
            TextView type = (TextView) v.findViewById(R.id.contact_phone_type);
            TextView phonenumber = (TextView) v.findViewById(R.id.contact_phone_number);

            final com.dortevik.office.models.Number number = numbers.get(i);
            String phoneType = number.getPhoneType();
            if (TextUtils.isEmpty(phoneType)) {
                type.setVisibility(View.GONE);
            } else {
                type.setText(phoneType + COLON);
            }
            String formattedNumber = ContactUtils.formatNumberToShow(number.getNumber());
            phonenumber.setText(formattedNumber);
            // A formatted "Restricted" number gets no click listener, so that row does nothing
            // when tapped.
            if (!"Restricted".equals(formattedNumber)) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 or 2 places a call, type 1 opens a mail client, and any other
                        // type ignores the tap.
                        switch (number.getDataType()) {
                            case 0:
                            case 2:
                                try {
                                    if (mService == null) {
                                        // Starts a new binding when the service handle is null;
                                        // the call below still gets whatever mService holds at
                                        // this moment.
                                        connectService();
                                    }
                                    AnalyticsManager.trackEvent(new Event.Builder()
                                            .withCategory("Outgoing Call Attempt")
                                            .withAction(mIsCallLog ? "Call from Log Attempt" :
                                                    "Call Contact Attempt")
                                            .create());
                                    CallUtils.makeCall(ContactDetailsOffice.this, mService, number.getNumber());
                                } catch (Exception ex) {
                                    // Any failure while placing the call is logged and shown as a
                                    // short toast instead of propagating.
                                    Log.e("make call from contact details", "Unable to make the call", ex);
                                    Toast.makeText(getApplicationContext(), getString(R.string.unable_make_call), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                                mailClient.setData(Uri.parse("mailto:" + number.getNumber()));
                                mailClient.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PackageManager packageManager = getPackageManager();
                                // At least one activity must handle the mailto intent; starting it
                                // with none would throw ActivityNotFoundException, so a toast is
                                // shown instead.
                                List<ResolveInfo> activities = packageManager.queryIntentActivities(mailClient, 0);
                                boolean isIntentSafe = activities.size() > 0;
                                if (isIntentSafe) {
                                    startActivity(mailClient);
                                } else {
                                    Toast.makeText(ContactDetailsOffice.this, R.string.no_email_apps_message, Toast.LENGTH_SHORT).show();
                                }

                                break;
                            default:
                        }
                    }
                });
            }

            mHeaderView.addView(v);
            // The bold call-list title goes after the last number row, and only in call-log mode
            // where an adapter exists. Its top margin is twice the detail margin and its bottom
            // margin is one margin.
            if (i == size - 1 && mAdapter != null) {
                TextView callList = new TextView(this);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                callList.setLayoutParams(textParams);
                int margin = getResources().getDimensionPixelSize(R.dimen.details_contact_margin);
                textParams.setMargins(0, margin * 2, 0, margin);
                callList.setTypeface(null, Typeface.BOLD);
                callList.setText(R.string.contact_details_call_list);
                // The text size is passed in pixels because the dimension is already converted by
                // getDimensionPixelSize.
                callList.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_contact_item_text_size));
                mHeaderView.addView(callList);
            }
        }

        // Passing false makes the header unselectable as a list item; its rows handle their own
        // clicks.
        mNumberList.addHeaderView(mHeaderView, null, false);

    }

    /**
     * Runs the contact-provider queries for organization and numbers off the UI thread, then fills
     * the header on the UI thread. It captures the context and lookup key at creation.
     */
    private class LoadContactDataTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private String mLookUp;
        private String mResultOrgName;
        private ArrayList<com.dortevik.office.models.Number> mResultNumbers;

        public LoadContactDataTask(String lookUp, Context context) {
            mContext = context;
            mLookUp = lookUp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it.
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mResultOrgName = ContactUtils.getOrganizationByLookUp(mContext, mLookUp);
            mResultNumbers = ContactUtils.getNumbersByLookUp(mContext, mLookUp);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgress.setVisibility(View.GONE);
            // A null organization leaves the organization view in whatever visibility it already
            // had.
            if (mResultOrgName != null) {
                mOrganization.setText(mResultOrgName);
                mOrganization.setVisibility(View.VISIBLE);
            }
            if (mResultNumbers != null && mResultNumbers.size() > 0) {
                // The header is built only when at least one number was found; otherwise the
                // screen keeps the previous header, if there was one.
                initHeader(mResultNumbers);
            }
            // The adapter is set even when it is null, which leaves just the header in contact
            // mode.
            mNumberList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroy() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        try {
            // unbindService throws when the connection was never registered, for example after
            // onCreate finished early without binding, so the exception is caught and logged.
            unbindService(mConnection);
        } catch (Exception e) {
            Log.e(TAG, "unbindService failed", e);
        }
        super.onDestroy();
    }

    private void updateContactWithLocalInfo() {
        if (mContact == null) {
            return;
        }
        // The photo is reloaded first so that a changed device picture shows even when the name is
        // unchanged.
        String lookupKey = ContactUtils.isValidLookUpKey(mContact.getLookUpKey()) ? mContact
                .getLookUpKey()
                : null;
        updatePhoto(lookupKey);
        ArrayList<com.dortevik.office.models.Number> numbers = mContact.getNumbers();
        if (numbers != null && !numbers.isEmpty()) {
            String number = numbers.get(0).getNumber();
            // A number that maps to an extension name keeps the contact as it is; only other
            // numbers are matched against the device contacts.
            String extName = ExtensionHelper.getExtensionNameByNumber(number);
            if (TextUtils.isEmpty(extName)) {
                Contact contact = ContactUtils.getContactByNumber(mContext, number);
                // A missing name or key becomes an empty string, so when neither is found both are
                // equal and no update happens.
                String contactName = TextUtils.isEmpty(contact.getName()) ? "" : contact.getName();
                String contactLookUpKey =TextUtils.isEmpty(contact.getLookUpKey()) ? "" : contact.getLookUpKey();
                // A name that differs from the lookup key means the device contacts returned a
                // real entry, so the screen is refreshed with it.
                if (!contactName.equals(contactLookUpKey)) {
                    ContactDetail updatedContact = new ContactDetail();
                    updatedContact.setLookUpKey(contactLookUpKey);
                    updatedContact.setName(contactName);
                    Intent updateIntent = new Intent();
                    // The current intent's call logs are carried over, so updateData stays in the
                    // same mode and rebuilds the same call list.
                    updateIntent.putExtra("contact_call_logs", getIntent().getStringExtra("contact_call_logs"));
                    updateIntent.putExtra("contact_extra", updatedContact);
                    updateData(updateIntent);
                }
            }
        }
    }

    private class CheckFavoriteTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false without touching the database when there is no contact or its lookup
            // key is empty.
            return mContact != null && !TextUtils.isEmpty(mContact.getLookUpKey()) ?
                    DatabaseManager.getInstance().isFavorite(mContact
                            .getLookUpKey(), mAccountId) : false;
        }

        @Override
        protected void onPostExecute(Boolean isFavorite) {
            super.onPostExecute(isFavorite);
            // The stored flag and the icon are updated together, so a later tap flips from the
            // state read here.
            mIsFavorite = isFavorite;
            mFavorite.setIcon(
                    isFavorite ? R.drawable.fav_selected : R.drawable.fav_normal);
        }
    }

    /**
     * Binds each CallLog to a row with a direction label and icon, the start time formatted by
     * DateUtils, and the duration as minutes and seconds.
     */
    public class CallLogAdapter extends ArrayAdapter<CallLog> {

        public CallLogAdapter(Context context, List<CallLog> objects) {
            super(context, R.layout.calllog_details_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CallLog callLog = getItem(position);
            View view = convertView;

            ViewHolder viewHolder;
            // New rows cache their child views in a ViewHolder tag, so recycled rows skip
            // findViewById.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.calllog_details_item,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.callState = (TextView) view.findViewById(R.id.call_state);
                viewHolder.stateIcon = (ImageView) view.findViewById(R.id.call_state_icon);
                viewHolder.callDate = (TextView) view.findViewById(R.id.call_date);
                viewHolder.callDuration = (TextView) view.findViewById(R.id.call_duration);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The type string is compared exactly to "incoming", "outgoing" and "missed"; any
            // other value leaves the label and icon as they already were.
            if (callLog.getType().equals("incoming")) {
                viewHolder.callState.setText(R.string.contact_details_incoming);
                viewHolder.stateIcon.setImageResource(R.drawable.calllog_in);
            } else if (callLog.getType().equals("outgoing")) {
                viewHolder.callState.setText(R.string.contact_details_outgoing);
                viewHolder.stateIcon.setImageResource(R.drawable.calllog_out);
            } else if (callLog.getType().equals("missed")) {
                viewHolder.callState.setText(R.string.contact_details_missed);
                viewHolder.stateIcon.setImageResource(R.drawable.calllog_missed);
            }

            String callLogsTime = DateUtils.getInstance().getDataContactHistoryFormat().format(callLog.getStartTime());
            viewHolder.callDate.setText(callLogsTime);

            int duration = callLog.getDuration();
            // The duration is split into whole minutes and the remainder for the format string;
            // for example, 125 gives 2 and 5.
            int mins = duration / 60;
            int secs = duration % 60;
            String timeString = String.format(getString(R.string.contact_details_duration), mins, secs);
            viewHolder.callDuration.setText(timeString);

            return view;
        }

        /**
         * Holds one row's child views after the single findViewById pass.
         */
        class ViewHolder {
            TextView callState;
            ImageView stateIcon;
            TextView callDate;
            TextView callDuration;
        }
    }
}
