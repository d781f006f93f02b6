/*
 * Shows one type of call log in a pull-to-refresh list and handles row actions: calling a number
 * back through the host's SIP service, or opening contact details with the row's logs. Refreshes
 * can start from onResume, onPrepareOptionsMenu and the swipe gesture, and all go through
 * refreshCallogs. That method runs RefreshRunnable on a background thread and allows one run at a
 * time through mCallLogsUpdateTask. Results return through mHandler to the main thread, where the
 * adapter is updated and the task field is cleared, reopening the gate. A screen-view analytics
 * event is tied to page visibility through mIsAnalyticsTracked.
 */
package com.dortevik.office.calllog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.dortevik.office.OomaMobileApp;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.contacts.ContactDetailsOffice;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.models.Number;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.services.CallLogService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.home.OomaSwipeRefresh;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

public class CallLogListFragment extends Fragment implements CallLogsAdapter.CallLogActionListener, SwipeRefreshLayout.OnRefreshListener
{
    
    /**
     * Call Log type key
     */
    public final static String EXTRA_CALL_LOG_TYPE = "call_log_type";
    
    /**
     * Has options menu key
     */
    public final static String EXTRA_HAS_OPTIONS_MENU = "has_options_menu";
    
    private static final String TAG = CallLogListFragment.class.getSimpleName();
    private OomaSwipeRefresh mSwipeLayout;
    private ListView mListView;
    private CallLogsAdapter mAdapter;
    private Handler mHandler;
    /**
     * Non-null while a refresh is in flight and cleared only on the main thread once the result
     * has been handled, so it also acts as the gate against overlapping refreshes.
     */
    private Thread mCallLogsUpdateTask;
    private String mCallLogType = "all";
    /**
     * True once the screen view has been reported for the current visible period; onPause and a
     * hide reset it, so the next appearance reports again.
     */
    private boolean mIsAnalyticsTracked;
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // Reads the type the pager adapter stored; a missing key falls back to "all".
            mCallLogType = args.getString(EXTRA_CALL_LOG_TYPE, "all");
        }
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Created on the UI thread, so runnables posted from the background refresh run on the UI
        // thread.
        mHandler = new Handler();
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_call_logs, null);
        mSwipeLayout = (OomaSwipeRefresh)rootView.findViewById(R.id.call_log_swiper);
        mSwipeLayout.setOnRefreshListener(this);
        mListView = (ListView)mSwipeLayout.findViewById(R.id.call_log_list);
        mAdapter = new CallLogsAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
        // Rebuilding the menu runs onPrepareOptionsMenu again, which is one of the paths that
        // starts a refresh.
        getActivity().invalidateOptionsMenu();
        return rootView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        int itemId = item.getItemId();
        if (itemId == R.id.call_log_menu_call_history)
        {
            startActivity(new Intent(getActivity(), CallHistoryActivity.class));
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem callHistory = menu.findItem(R.id.call_log_menu_call_history);
        Activity activity = getActivity();
        // Refreshes when the view exists and the call history item is visible in the host's menu,
        // or whenever the host is the history screen; refreshCallogs ignores the call if a refresh
        // is already running.
        if ((mSwipeLayout != null && callHistory != null && callHistory.isVisible()) || activity instanceof CallHistoryActivity)
        {
            refreshCallogs();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Only the page the user can see refreshes and reports the screen; neighbouring pager
        // pages resumed off screen skip both.
        if (getUserVisibleHint())
        {
            refreshCallogs();
            if (!mIsAnalyticsTracked)
            {
                AnalyticsManager.trackScreen("Call Log");
                mIsAnalyticsTracked = true;
            }
        }
        
        Activity activity = getActivity();
        if (activity instanceof OomaMobileApp.SipServiceHandler)
        {
            ISipService service = ((OomaMobileApp.SipServiceHandler)activity).getSipService();
            // The host's service can still be null here if binding has not finished yet.
            CallUtils.showDialogIfNeeded(activity, service);
        }
    }
    
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        
        // Reports the screen when the page becomes visible and has not yet been reported, then
        // stores the visibility so a later hide clears the flag.
        if (isVisibleToUser)
        {
            if (!mIsAnalyticsTracked)
            {
                AnalyticsManager.trackScreen("Call Log");
            }
        }
        mIsAnalyticsTracked = isVisibleToUser;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the flag makes the next visible onResume report the screen again.
        mIsAnalyticsTracked = false;
    }
    
    @Override
    public void onRefresh()
    {
        refreshCallogs();
    }
    
    private void refreshCallogs()
    {
        // Does nothing while a refresh is running or before onCreateView has created the swipe
        // layout, so repeated triggers from the menu, resume and swipe collapse into one request.
        if (mCallLogsUpdateTask == null && mSwipeLayout != null)
        {
            mSwipeLayout.setRefreshing(true);
            mCallLogsUpdateTask = new Thread(new RefreshRunnable());
            mCallLogsUpdateTask.setPriority(Thread.MAX_PRIORITY);
            mCallLogsUpdateTask.start();
        }
    }
    
    @Override
    public void onCallBackClicked(final String number)
    {
        Activity activity = getActivity();
        // The service comes from SipServiceHandler, and both types are required; if either is
        // missing nothing is dialled and an error is logged. A null service, as before binding
        // completes, also skips the call but logs nothing.
        if (activity instanceof OomaMobileApp.SipServiceHandler && activity instanceof BaseActivity)
        {
            
            OomaMobileApp.SipServiceHandler serviceHandler = (OomaMobileApp.SipServiceHandler)activity;
            ISipService service = serviceHandler.getSipService();
            if (service != null)
            {
                try
                {
                    AnalyticsManager.trackEvent(new Event.Builder().withCategory("Outgoing Call Attempt").withAction("Call from Log Attempt").create());
                    CallUtils.makeCall(activity, service, number);
                }
                catch (RemoteException e)
                {
                    OomaLog.e("Unable to make a call to the number " + number + ": " + e.getMessage());
                }
            }
        }
        else
        {
            OomaLog.e(TAG + ":: The host activity " + activity.getLocalClassName() + " must implement SipServiceHandler and inherit BaseActivity class");
        }
    }
    
    /**
     * Builds a contact for the details screen from the grouped row. When the group has a lookup
     * URI, its last path segment becomes the lookup key. Otherwise one number is built from the
     * latest call, and its remote number is used as the lookup key.
     */
    @Override
    public void onDetailsClicked(final GroupedItem item)
    {
        Contact contact = new ContactDetail();
        contact.setName(item.getGroupName());
        Uri lookUpUri = item.getLookupUri();
        String lookUpKey;
        if (lookUpUri == null)
        {
            String phoneType;
            // An empty type marks a group without a phone type, so the default label is used.
            if (item.getGroupPhoneType().equals(""))
            {
                phoneType = getString(R.string.contact_details_default_phone_type);
            }
            else
            {
                phoneType = item.getGroupPhoneType();
            }
            String extensionType = getActivity().getString(R.string.contact_office_type);
            final Number number;
            // A type equal to the office contact type label becomes an office-labelled Number
            // built with 2; every other type keeps its label and is built with 0.
            if (phoneType.equals(extensionType))
            {
                number = new Number(2);
                phoneType = getString(R.string.call_logs_number_type_office);
            }
            else
            {
                number = new Number(0);
            }
            number.setPhoneType(phoneType);
            String remoteNumber = item.getLatestCallLog().getRemoteNumber();
            number.setNumber(remoteNumber);
            lookUpKey = remoteNumber;
            ArrayList<Number> numbersList = new ArrayList<>(1);
            numbersList.add(number);
            contact.setNumbers(numbersList);
        }
        else
        {
            lookUpKey = lookUpUri.getLastPathSegment();
        }
        contact.setLookUpKey(lookUpKey);
        
        List<CallLog> callLog = item.getCallLogs();
        // The group's call logs go to the details screen as one JSON string under
        // contact_call_logs, beside the contact object.
        String callogs = new Gson().toJson(callLog);
        Intent intent = new Intent(getActivity(), ContactDetailsOffice.class);
        intent.putExtra("contact_call_logs", callogs);
        intent.putExtra("contact_extra", contact);
        getActivity().startActivity(intent);
    }
    
    @Override
    public void onLastItemClicked()
    {
        // Scrolls the list to its final row.
        mListView.setSelection(mListView.getCount() - 1);
    }
    
    /**
     * Background worker started by refreshCallogs; it fetches the logs for mCallLogType and hands
     * the outcome to the UI thread through mHandler.
     */
    private class RefreshRunnable implements Runnable
    {
        
        @Override
        public void run()
        {
            List<CallLog> callLogs = null;
            RequestResult result = new RequestResult(RequestResult.RequestState.SUCCESS);
            // A Network503Exception is treated as maintenance and keeps its message; any other
            // exception counts as a plain failure. Both leave callLogs null.
            try
            {
                callLogs = CallLogService.getInstance().getCallLogsByType(mCallLogType, true);
            }
            catch (Network503Exception e)
            {
                result = new RequestResult(RequestResult.RequestState.MAINTENANCE, e.getMessage());
                e.printStackTrace();
            }
            catch (Exception e)
            {
                result = new RequestResult(RequestResult.RequestState.FAILED);
                e.printStackTrace();
            }
            final RequestResult.RequestState state = result.getState();
            final String errorMessage = result.getErrorMessage();
            if (mHandler != null)
            {
                // A non-null list is shown. A null list, including a SUCCESS call that returned
                // null, takes the error path.
                if (callLogs != null)
                {
                    // The adapter data is replaced and the list notified together, on the main thread.
                    final List<CallLog> newCallLogs = callLogs;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAdapter.updateCallLogs(newCallLogs);
                            mAdapter.notifyDataSetChanged();
                            mSwipeLayout.setRefreshing(false);
                            // Clearing the task last reopens refreshCallogs only after the new
                            // data is in the adapter.
                            mCallLogsUpdateTask = null;
                        }
                    });
                }
                else
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // For maintenance the gate stays closed until the dialog is dismissed,
                            // so refresh triggers while it is open do nothing; a FAILED or
                            // null-result SUCCESS reopens it at once.
                            if (state == RequestResult.RequestState.MAINTENANCE)
                            {
                                Dialog dialog = DialogUtils.createMaintenanceDialog(getActivity(), errorMessage);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        mCallLogsUpdateTask = null;
                                    }
                                });
                                dialog.show();
                            }
                            else
                            {
                                mCallLogsUpdateTask = null;
                            }
                            // The spinner stops in both error cases, even while the maintenance
                            // dialog is still showing.
                            mSwipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }
    }
}
