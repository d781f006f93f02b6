/*
 * Shows the current account's favorite contacts in a grid and lets the user add, remove and call
 * them. updateFavorites reads favorites from the database on a plain background thread and hands
 * them back to the main thread through a Handler, which puts them into FavCursorAdapter and
 * refreshes the grid. Adding, through a contact picker started by a floating button, and removing,
 * through a long-press dialog, each write on a background thread and then call updateFavorites.
 * Tapping a favorite runs LoadNumbersTask, which looks up the contact's numbers and e-mail
 * addresses and offers them in a dialog that dials or opens a mail app.
 */
package com.dortevik.office.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.office.OomaMobileApp;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.contacts.SelectContactsActivity;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.fab.FloatingActionButton;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.Number;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

public class FavListFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 1;
    private final static String TAG = FavListFragment.class.getSimpleName();

    private GridView gridview;
    private FavCursorAdapter adapter;

    private FloatingActionButton fabButton;

    /**
     * True from the moment the picker is launched until its result arrives, so onStart does not
     * reload the grid in between.
     */
    private boolean mIsPickContact;
    /**
     * Read once in onCreate and used by every database read and write in this fragment.
     */
    private String mAccountID;
    /**
     * Created in onCreate on the thread that runs lifecycle callbacks, so posts from worker
     * threads land on the main thread, where the adapter may be touched.
     */
    private Handler mHandler;

    /**
     * Keeps the same screen view from being reported twice when both setUserVisibleHint and
     * onResume see the fragment visible.
     */
    private boolean mIsAnalyticsTracked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("FavListFragment", "FavListFragment: OnCreate");
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // Needs AccountService to already hold a SIP profile; this id ties the favorites to that
        // account.
        mAccountID = AccountService.getInstance().getSipProfile().acc_id;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the fav view
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fav_view, container, false);

        // Runs on the new root so the button is attached to this layout.
        initFAB(root);

        gridview = (GridView) root.findViewById(R.id.fav_grid);

        // The adapter starts empty; the grid fills when onStart calls updateFavorites.
        adapter = new FavCursorAdapter(FavListFragment.this.getActivity());

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new ItemClickListener());
        gridview.setOnItemLongClickListener(new ItemLongClickListener());

        //add click listener for fab button
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectcontact = new Intent(FavListFragment.this.getActivity(), SelectContactsActivity.class);
                // Set before launching, so the onStart that follows the picker's return skips its
                // reload.
                mIsPickContact = true;
                FavListFragment.this.startActivityForResult(selectcontact, PICK_CONTACT);
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a normal start the list is reloaded from the database; while a pick is pending, the
        // reload is left to onActivityResult.
        if (!mIsPickContact) {
            updateFavorites();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports only when the fragment is the visible page and no report has been made since the
        // last pause or hide. Example: setUserVisibleHint(true) reports and sets the flag, so the
        // onResume right after does not report again.
        if (getUserVisibleHint() && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Favorites");
            mIsAnalyticsTracked = true;
        }
        Activity hostActivity = getActivity();
        // Only a host that exposes a SIP service gets the check; any other host skips it.
        if (hostActivity instanceof OomaMobileApp.SipServiceHandler) {
            ISipService sipService = ((OomaMobileApp.SipServiceHandler) hostActivity).getSipService();
            //Check needed to show dialog and show it.
            CallUtils.showDialogIfNeeded(hostActivity, sipService);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Favorites");
        }
        // Hiding clears the flag, so the next time the page becomes visible it is reported again.
        mIsAnalyticsTracked = isVisibleToUser;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here lets the next onResume report the screen again.
        mIsAnalyticsTracked = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT) {

            if (resultCode == Activity.RESULT_OK) {

                // Reads the picked contact from the "contact_extra" extra; only an OK result
                // reaches this line.
                final Contact contact = data.getParcelableExtra("contact_extra");

                if (contact != null)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The reload starts only after the insert returns, so it reads the new
                            // row.
                            DatabaseManager.getInstance().addContactToFav(contact, mAccountID);
                            updateFavorites();
                        }
                    }).start();

            }

            // Cleared for OK and cancel alike, so later starts reload the grid again; a cancelled
            // pick adds nothing and causes no reload here.
            mIsPickContact = false;

        }

    }

    /**
     * The button is built once per layout, so a view rebuilt for the same fragment instance gets
     * its own.
     */
    private void initFAB(ViewGroup layoutToAttach) {
        if (fabButton == null || fabButton.getParent() != layoutToAttach) {
            Resources res = getResources();
            // The builder attaches the button to the given layout, pinned bottom-centre with a
            // bottom margin of 16.
            fabButton = new FloatingActionButton.Builder(getActivity(), layoutToAttach)
                    .withDrawable(res.getDrawable(R.drawable.ic_add_white_24dp))
                    .withButtonColor(res.getColor(R.color.fab_red))
                    .withGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .withMargins(0, 0, 0, 16)
                    .withId(666)
                    .create();
        }
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            // The grid position indexes straight into the adapter's list.
            final Contact currentContact = (Contact) adapter.getItem(position);
            // The number lookup queries the contacts provider, so it runs off the main thread in
            // LoadNumbersTask.
            new LoadNumbersTask(currentContact).execute();
        }

    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            // Returning false leaves the long press unconsumed for a position beyond the adapter's
            // list.
            if (position >= adapter.getCount()) {
                return false;
            }

            final Contact currentContact = (Contact) adapter.getItem(position);
            // The name is put into the delete confirmation message through String.format.
            String displayName = currentContact.getName();

            Activity activity = getActivity();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflate = activity.getLayoutInflater();

            //add the custom layout to the alert dialog
            LinearLayout layout = (LinearLayout) inflate.inflate(R.layout.delete_favorites_dialog, null);

            TextView titleTv = (TextView) layout.findViewById(R.id.title);
            titleTv.setText(R.string.delete_favorite_title);

            TextView messageTv = (TextView) layout.findViewById(R.id.message);
            messageTv.setText(String.format(getString(R.string.delete_favorite_message), displayName));

            TextView negativeTv = (TextView) layout.findViewById(R.id.negative_btn);
            negativeTv.setText(R.string.cancel_button);

            TextView positiveTv = (TextView) layout.findViewById(R.id.positive_btn);
            positiveTv.setText(R.string.OK_button);

            dialogBuilder.setView(layout);

            // The dialog is built before the buttons get their listeners, so each listener can
            // dismiss it.
            final AlertDialog alertDialog = dialogBuilder.create();

            negativeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            positiveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The removal and the reload after it run off the main thread, and the
                        // reload starts only after the removal returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseManager.getInstance().removeFavorite(mAccountID, currentContact);
                                updateFavorites();
                            }
                        }).start();
                    } catch (Exception e) {
                        Log.e("Delete contact from Favourite Group", "Cannot delete contact from Favourite Group", e);
                        Toast rejectToast = Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.cannot_delete_contact_from_favgroup),
                                Toast.LENGTH_SHORT);
                        rejectToast.show();
                    }
                    // The dialog closes right after the delete is started, not after it finishes.
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();

            // Returning true consumes the long press.
            return true;
        }
    }

    /**
     * A worker thread reads the list, and the Handler posts the result to the main thread, because
     * adapter changes and notifyDataSetChanged must happen there.
     */
    private void updateFavorites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Contact> favContacts = DatabaseManager.getInstance().getFavoriteList(mAccountID);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // updateContacts does not notify the grid, so the notify call right after
                        // it is what redraws the grid.
                        adapter.updateContacts(favContacts);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }


    /**
     * Resolves a favorite to its current numbers and e-mail addresses in the background, then
     * shows them in a dialog where a tap calls the number or opens a mail app.
     */
    private class LoadNumbersTask extends AsyncTask<Void, Void, ArrayList<Number>> {

        private Contact mContact;
        private Context mContext;

        public LoadNumbersTask(Contact contact) {
            mContact = contact;
            // The lookup may end after the fragment has left its activity.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        protected ArrayList<Number> doInBackground(Void... params) {
            ArrayList<Number> numbers = new ArrayList<>();
            // Builds a lookup URI from the stored id and lookup key, resolves it to the contact as
            // it is now, and loads data by that fresh lookup key; a contact that does not resolve
            // yields an empty list.
            Uri lockUpURI = ContactsContract.Contacts.getLookupUri(mContact.getId(), mContact.getLookUpKey());
            Contact contact = ContactUtils.getFavoriteByLookUpUri(mContext, lockUpURI);
            if (contact != null) {
                numbers = ContactUtils.getNumbersByLookUp(mContext, contact.getLookUpKey());
            }
            return numbers;
        }

        @Override
        protected void onPostExecute(final ArrayList<Number> result) {
            super.onPostExecute(result);
            // The result is never null, so an empty one still opens the dialog, with no rows; a
            // fragment that has left its activity by now shows nothing.
            if (result != null && isAdded()) {
                View emptyDialog = LayoutInflater.from(getActivity()).inflate(R.layout.empty, null);
                String title = getString(R.string.choose_number);
                // The inflated layout becomes the dialog body and holds the list of choices.
                final Dialog dialog = DialogUtils.createMaterialAlertDialog(getActivity(), title, emptyDialog);

                ListView list = (ListView) emptyDialog.findViewById(R.id.fav_number_list);
                list.setAdapter(new FavoriteDialogAdapter(getActivity(), result));
                list.setClickable(true);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        Number number_called = result.get(position);

                        String number = number_called.getNumber();

                        // data type 1 is an e-mail address
                        if (number_called.getDataType() == 1) {
                            Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                            mailClient.setData(Uri.parse("mailto:" + number));
                            mailClient.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            final Activity fragmentHost = getActivity();

                            //let's check if there are any apps that handle this intent
                            PackageManager packageManager = fragmentHost.getPackageManager();
                            // startActivity throws when nothing can handle the intent, so the
                            // handlers are counted first and a toast is shown when there are none.
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(mailClient, 0);
                            boolean isIntentSafe = activities.size() > 0;
                            if(isIntentSafe){
                                FavListFragment.this.startActivity(mailClient);
                            }
                            else{
                                Toast.makeText(fragmentHost, R.string.no_email_apps_message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Activity fragmentHost = getActivity();
                            // Calling needs a host that is both a SipServiceHandler and a
                            // BaseActivity; any other host only logs an error.
                            if (fragmentHost instanceof OomaMobileApp.SipServiceHandler && fragmentHost instanceof BaseActivity) {
                                final String phone_number = result.get(position).getNumber();
                                OomaMobileApp.SipServiceHandler sipServiceHandler = (OomaMobileApp.SipServiceHandler) fragmentHost;
                                ISipService sipService = sipServiceHandler.getSipService();

                                // With no SIP service available, the tap closes the dialog and
                                // does nothing else.
                                if (sipService != null) {
                                    try {
                                        // The attempt is recorded before dialing, so it is counted
                                        // even if makeCall throws.
                                        AnalyticsManager.trackEvent(new Event.Builder().withCategory("Outgoing Call Attempt").withAction("Call Favorite Attempt").create());
                                        CallUtils.makeCall(fragmentHost, sipService, phone_number);
                                    } catch (RemoteException e) {
                                        // A RemoteException from the SIP service is logged and the
                                        // call is not placed.
                                        Log.e(TAG, "Can't get back the call", e);
                                    }
                                }
                            } else {
                                OomaLog.e(TAG + ":: The host activity " + fragmentHost.getLocalClassName() + " must implement " +
                                        "SipServiceHandler and inherit BaseActivity class");
                            }
                        }
                    }
                });
                dialog.show();
            }
        }
    }
}
