/*
 * Shows the voicemail list in a pull-to-refresh list view and fills it from VmHolder on background
 * tasks. UpdateListTask runs in one of three modes: REFRESH rebuilds the list from VmHolder's
 * cached messages, LOAD fetches the first page from the server and replaces the cache, and NEXT
 * fetches the following page and appends it. The shared flag mIsLoadInProgress lets only one task
 * run at a time; it is set in onPreExecute and cleared in onPostExecute. Tapping an item opens
 * Vmplay with that item and its position, and a RESULT_OK return from Vmplay starts a LOAD.
 */
package com.dortevik.office.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.models.voicemail.VoicemailVisibleData;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.ui.CircleTransform;
import com.dortevik.office.ui.ListViewWithFooter;
import com.dortevik.office.ui.home.HomeActivity;
import com.dortevik.office.ui.home.OomaSwipeRefresh;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.SystemUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class Oomavm extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ListViewWithFooter.ListViewTouchEventListener {

    /**
     * Key under which the tapped item's parcelable data is passed to Vmplay; it is public, so
     * other classes can read the extra under the same key.
     */
    public static final String INTENT_EXTRA_VOICEMAIL_DATA = "voicemail_data"; //$NON-NLS-1$
    private static final String INTENT_EXTRA_POSITION_IN_ADAPTER = "pos"; //$NON-NLS-1$
    /**
     * Matched in onActivityResult to recognise the result coming back from Vmplay.
     */
    private static final int VM_PLAY_REQUEST_CODE = 11;

    private OomaSwipeRefresh mSwipeRefreshLayout;
    private ListViewWithFooter mListView;
    private VoicemailAdapter mAdapter;
    private CircleTransform mCircleTransform;
    private HomeActivity mHomeActivity;
    /**
     * True from a task's onPreExecute until its onPostExecute, and checked before any task is
     * started. The setting, the clearing and the checks all run on the UI thread.
     */
    private boolean mIsLoadInProgress;

    /**
     * Modes passed to UpdateListTask: REFRESH reads the in-memory cache, LOAD fetches the first
     * page, and NEXT fetches and appends the following page.
     */
    private static final int REFRESH = 0;
    private static final int LOAD = 1;
    private static final int NEXT = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oomavm, container, false);
        mCircleTransform = new CircleTransform();
        mHomeActivity = (HomeActivity) getActivity();
        mSwipeRefreshLayout = (OomaSwipeRefresh) view.findViewById(R.id.vm_list_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView = (ListViewWithFooter) view.findViewById(R.id.oomavmlist);
        mAdapter = new VoicemailAdapter(mHomeActivity, new ArrayList<VoicemailVisibleData>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setListViewTouchListener(this);
        mHomeActivity.setTitle(R.string.navigation_item_voicemail);

        /***
         * Handle voicemail list
         */
        if (SystemUtils.isNetworkAvailable(mHomeActivity.getApplicationContext())) {
            onRefresh();
        }

        return view;
    }

    @Override
    public void onStart() {
        // If onCreateView already started a LOAD, the flag is set, because AsyncTask.execute runs
        // onPreExecute before it returns, so this cache-only REFRESH is skipped. Otherwise the
        // list is filled from VmHolder's cache without a network call.
        if (!mIsLoadInProgress) {
            new UpdateListTask(REFRESH).execute();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            AnalyticsManager.trackScreen("Voicemail List");
        }
    }

    @Override
    public void onListViewPulledUp() {
        // Pulling up past the end asks for the next page. The footer's loading state starts here
        // and is stopped in the NEXT task's onPostExecute.
        if (!mIsLoadInProgress) {
            mListView.loadStarted();
            new UpdateListTask(NEXT).execute();
        }
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture, from onCreateView and after Vmplay returns RESULT_OK; it
        // does nothing while another task is running.
        if (!mIsLoadInProgress) {
            new UpdateListTask(LOAD).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a network the player is not opened and a short toast is shown instead.
        if (SystemUtils.isNetworkAvailable(mHomeActivity.getApplicationContext())) {
            VoicemailVisibleData clickedVm = mAdapter.getItem(position);
            Bundle vmplay = new Bundle();
            vmplay.putInt(INTENT_EXTRA_POSITION_IN_ADAPTER, position);
            vmplay.putParcelable(INTENT_EXTRA_VOICEMAIL_DATA, clickedVm);
            Intent intent = new Intent(mHomeActivity, Vmplay.class);
            intent.putExtras(vmplay);
            startActivityForResult(intent, VM_PLAY_REQUEST_CODE);
        } else {
            Toast.makeText(mHomeActivity.getApplicationContext(), R.string.dlg_msg_voicemail_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled result, leaves the list as it is.
        if (requestCode == VM_PLAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public ImageView contactPhoto;
        public TextView  contactName;
        public TextView  contactType;
        public TextView  dateMsgArrived;
    }

    /**
     * Keeps its own reference to the list given to ArrayAdapter. ArrayAdapter's clear and addAll
     * change that same list, so getCount and getItem see those changes.
     */
    private class VoicemailAdapter extends ArrayAdapter<VoicemailVisibleData> {
        private List<VoicemailVisibleData> mVoicemails;

        public VoicemailAdapter(Context context, List<VoicemailVisibleData> data) {
            super(context, R.layout.vmlist, data);
            mVoicemails = data;
        }

        @Override
        public int getCount() {
            return mVoicemails.size();
        }

        @Override
        public VoicemailVisibleData getItem(int position) {
            return mVoicemails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they do not stay stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row is inflated only when no recycled view is passed in; a recycled view already
            // carries its ViewHolder tag.
            if (view == null) {
                ViewHolder viewHolder = new ViewHolder();
                LayoutInflater inflater =
                        (LayoutInflater) mHomeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.vmlist, null);
                    viewHolder.contactName = (TextView) view.findViewById(R.id.vm_caller_number_name);

                    viewHolder.contactType = (TextView) view.findViewById(R.id.vm_contact_type);
                    viewHolder.dateMsgArrived = (TextView) view.findViewById(R.id.vm_date);

                    viewHolder.contactPhoto = (ImageView) view.findViewById(R.id.vm_contact_photo_img);

                    view.setTag(viewHolder);
                }
            }

            VoicemailVisibleData voicemail = getItem(position);
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();

                // New messages get a bold name and a bold red date. Other messages are set back to
                // normal and gray, because a recycled row may still carry the new-message style.
                if (voicemail.getIsNew()) {
                    holder.contactName.setTypeface(null, Typeface.BOLD);
                    holder.dateMsgArrived.setTypeface(null, Typeface.BOLD);
                    holder.dateMsgArrived.setTextColor(mHomeActivity.getResources()
                            .getColor(R.color.vmplay_text_color_red));
                } else {
                    holder.contactName.setTypeface(null, Typeface.NORMAL);
                    holder.dateMsgArrived.setTypeface(null, Typeface.NORMAL);
                    holder.dateMsgArrived.setTextColor(mHomeActivity.getResources().getColor(
                            R.color.oomavm_type_color_gray));
                }

                holder.contactName.setText(voicemail.getName());
                holder.contactType.setText(voicemail.getContactType());
                holder.dateMsgArrived.setText(voicemail.getTimeSentForList());

                // The contact lookup key is appended to the contacts lookup URI. Picasso loads
                // that contact's photo, shows the small placeholder until it arrives, and crops it
                // with the shared circle transform.
                String lookupKey = voicemail.getLookupKey();
                Uri uri = Uri
                        .withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                Picasso.with(mHomeActivity)
                    .load(uri)
                    .placeholder(R.drawable.userpic_small)
                    .transform(mCircleTransform)
                    .into(holder.contactPhoto);

            }
            return view;
        }
    }

    /**
     * Runs one list update in the mode given to its constructor. doInBackground fetches or reads
     * the data and records the outcome in mRequestResult, and onPostExecute applies both to the
     * adapter on the UI thread.
     */
    private class UpdateListTask extends AsyncTask<Void, Void, List<VoicemailVisibleData>> {
        private int mState;
        private RequestResult mRequestResult;

        public UpdateListTask(int state) {
            mState = state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsLoadInProgress = true;

            // The swipe spinner is shown for REFRESH and LOAD; NEXT uses the list footer instead,
            // which onListViewPulledUp has already started.
            if (NEXT != mState) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected List<VoicemailVisibleData> doInBackground(Void... params) {
            List<VoicemailVisibleData> voicemails = null;
            // Starts as SUCCESS and is replaced only when an exception is caught; after any
            // exception, voicemails stays null.
            mRequestResult = new RequestResult(RequestResult.RequestState.SUCCESS);
            try {
                switch (mState) {
                    case REFRESH:
                        // REFRESH makes no request and only converts the messages VmHolder already
                        // holds.
                        voicemails = VoicemailVisibleData.convertAllToVisibleData(VmHolder.getInstance().getCachedMessages(), getActivity());
                        break;
                    case LOAD:
                        // Through getVoicemailsFromMessages, LOAD replaces VmHolder's cache and
                        // NEXT appends to it.
                        voicemails = getVoicemailsFromMessages(VmHolder.getInstance().updateVoiceMails(), false);
                        break;
                    case NEXT:
                        voicemails = getVoicemailsFromMessages(VmHolder.getInstance().loadNextVoicemails(), true);
                        break;
                }
            } catch (Network503Exception e) {
                // A 503 response is kept as MAINTENANCE together with its message, so
                // onPostExecute can show the maintenance dialog.
                mRequestResult = new RequestResult(RequestResult.RequestState.MAINTENANCE, e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                mRequestResult = new RequestResult(RequestResult.RequestState.FAILED);
                e.printStackTrace();
            }
            return voicemails;
        }

        /**
         * Stores the fetched messages in VmHolder, replacing or appending according to append, and
         * converts only the fetched messages for display. A null list changes nothing and gives
         * null.
         */
        private List<VoicemailVisibleData> getVoicemailsFromMessages(List<Message> messages, boolean append) {
            List<VoicemailVisibleData> voicemails = null;
            if (messages != null) {
                VmHolder.getInstance().updateVoicemailsWith(messages, append);
                voicemails = VoicemailVisibleData.convertAllToVisibleData(messages, getActivity());
            }
            return voicemails;
        }

        @Override
        protected void onPostExecute(List<VoicemailVisibleData> voicemails) {
            // FAILED brings up no dialog; its null result simply leaves the list unchanged.
            if (mRequestResult.getState() == RequestResult.RequestState.MAINTENANCE) {
                DialogUtils.createMaintenanceDialog(getActivity(), mRequestResult.getErrorMessage()).show();
            }
            if (voicemails != null) {
                // LOAD and REFRESH replace the whole list, while NEXT adds its page after the rows
                // already shown. For example, after a LOAD of 10 rows, a NEXT that returns 10 more
                // leaves 20 rows.
                if (NEXT != mState) {
                    mAdapter.clear();
                }
                mAdapter.addAll(voicemails);
                mAdapter.notifyDataSetChanged();
            }
            // The loading indicator for this mode is stopped even when the request failed. The
            // flag is cleared last so that another task can start.
            if (NEXT == mState) {
                mListView.loadFinished();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mIsLoadInProgress = false;
            super.onPostExecute(voicemails);
        }
    }
}
