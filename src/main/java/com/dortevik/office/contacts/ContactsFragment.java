/*
 * Shows the device's contacts as an alphabetical list with contact photos, a letter header at the
 * start of each section, and a search field in the options menu. A CursorLoader built in
 * onCreateLoader feeds ContactsCursorAdapter; onLoadFinished swaps in the new cursor and builds an
 * AlphabetIndexer over it for the headers and section methods. Typing a search stores the text in
 * mCurFilter and restarts the loader, which then queries the provider's name filter. The filter
 * survives recreation through the saved state and is put back into the search view when the menu
 * is built. A tapped row becomes a Contact for the registered listener or, without one, for a
 * details screen.
 */
package com.dortevik.office.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.ui.CircleTransform;
import com.dortevik.office.ui.home.HomeActivity;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.SystemUtils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Locale;

public class ContactsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    /**
     * Intent extra key under which the tapped Contact is passed to the details screen.
     */
    public static final String CONTACT_EXTRA = "contact_extra";

    public static final String CONTACT_CALLLOGS = "contact_call_logs";

    /**
     * Bundle key for the current search text.
     */
    private static final String SEARCH_QUERY = "search_query";

    // This is the Adapter being used to display the list's data
    private ContactsCursorAdapter mAdapter;

    /**
     * Leaves out contacts without a display name, so every row has a name for the list and the
     * indexer.
     */
    private static final String SELECTION = ContactsContract.Data.DISPLAY_NAME
            + " IS NOT NULL ";

    /**
     * The adapter reads exactly these three columns, and newView throws if one is missing from the
     * cursor.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,};

    private static final int CONTACTS_LOADER = 0;

    /**
     * Sections for the AlphabetIndexer: '#' first, then A to Z; getSortKey gives '#' to names that
     * do not start with a letter A to Z.
     */
    private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private ListView mContactsList;

    /**
     * Rebuilt for each loaded cursor and handed to the adapter, which keeps its own reference.
     */
    private AlphabetIndexer mIndexer;

    /**
     * Non-empty when the query function is being used
     */
    private String mCurFilter;

    /**
     * Listener that listen for click on contact
     */
    private OnContactClickListener mOnContactClickListener;

    /**
     * Created once in makeSearchView and attached to the menu item each time the menu is built.
     */
    private SearchView mSearchView;

    /**
     * True once a screen view has been sent for the current visible period; onResume,
     * setUserVisibleHint and onPause set and clear it so each visit is counted once.
     */
    private boolean mIsAnalyticsTracked;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the filter saved before recreation; onCreateOptionsMenu later puts it back into
        // the search view.
        if (savedInstanceState != null) {
            mCurFilter = savedInstanceState.getString(SEARCH_QUERY);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty filter is saved, since onQueryTextChange stores null for empty text.
        if (mCurFilter != null) {
            outState.putString(SEARCH_QUERY, mCurFilter);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_ooma, container, false);
        // we will create options menu
        setHasOptionsMenu(true);

        mAdapter = new ContactsCursorAdapter(getActivity());
        // initLoader reuses an existing loader with this id, e.g. after a configuration change,
        // and calls onCreateLoader only when none exists; results arrive in onLoadFinished.
        getLoaderManager().initLoader(CONTACTS_LOADER, null, this);

        mContactsList = (ListView) v.findViewById(R.id.contacts_list_view);
        setupContactsListView();

        makeSearchView();

        // because we create search manually.
        // we should recall menu after it will full creating
        getActivity().invalidateOptionsMenu();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts the screen on resume only when it is the visible page and has not been counted in
        // this period.
        if (getUserVisibleHint() && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Contacts");
            mIsAnalyticsTracked = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Counts the screen when it becomes visible. The flag then follows visibility, so hiding
        // the page lets the next showing be counted again.
        if (isVisibleToUser && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Contacts");
        }
        mIsAnalyticsTracked = isVisibleToUser;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag so the next resume counts the screen again.
        mIsAnalyticsTracked = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Nothing is attached until makeSearchView has created the view; the invalidate call in
        // onCreateView brings this method back once it exists.
        if (mSearchView != null) {
            MenuItem item = menu.findItem(R.id.search_view);
            // Reuses a search item from the menu resources when present, otherwise adds one that
            // is always shown in the action bar.
            if (item == null) {
                item = menu.add(getString(android.R.string.search_go));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item.setActionView(mSearchView);
            // activity can be null on the start. check
            Activity activity = getActivity();
            // The saved text is put back only when the host is the home screen and reports this
            // fragment as active, so the field is expanded only for the active page.
            if (activity != null && activity instanceof HomeActivity
                    && ((HomeActivity) activity).isContactsFragmentActive()
                    && mCurFilter != null) {
                mSearchView.setIconified(false);
                mSearchView.setQuery(mCurFilter, true);
            }
        }
    }

    /**
     * Builds the search view in code and styles its text field; does nothing when the fragment has
     * no activity.
     */
    private void makeSearchView() {
        Activity activity = getActivity();
        if (activity != null) {
            mSearchView = new SearchView(activity);
            mSearchView.setQueryHint(getString(R.string.search_hint));
            SearchView.SearchAutoComplete searchText
                    = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
            searchText.setHintTextColor(getResources().getColor(R.color.hint_color));
            searchText.setTextColor(Color.WHITE);
            // Sets TextView's private cursor-drawable field by reflection to get a custom caret;
            // if that fails the error is logged and the default caret stays.
            try {
                Field mCursorDrawableRes
                        = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchText, R.drawable.search_cursor);
            } catch (Exception e) {
                OomaLog.e("Can't set custom cursor color for SearchView");
            }
            mSearchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed. Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
        getLoaderManager().restartLoader(CONTACTS_LOADER, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since the list already follows each text change; returning true
        // marks the event handled.
        return true;
    }

    public void setOnContactClickListener(
            OnContactClickListener onContactClickListener) {
        this.mOnContactClickListener = onContactClickListener;
    }

    private void setupContactsListView() {
        mContactsList.setAdapter(mAdapter);
        mContactsList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int pos, long id) {
                        // A listener, when set, takes over the tap; otherwise a details screen
                        // opens with the contact as an extra.
                        if (mOnContactClickListener != null) {
                            mOnContactClickListener.onContactClick(
                                mAdapter.getItem(pos));
                        } else {
                            // Show info about contact
                            Intent intent = new Intent(getActivity(),
                                ContactDetailsOffice.class);
                            Contact contact = mAdapter.getItem(pos);
                            intent.putExtra(CONTACT_EXTRA, contact);
                            getActivity().startActivity(intent);
                        }
                    }
                });

        mContactsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching a non-empty list hides the keyboard; returning false lets the list
                // still scroll and handle clicks.
                if (((ListView) view).getCount() > 0) {
                    SystemUtils.hideKeyboard(view.getWindowToken(), view.getContext());
                }
                return false;
            }
        });
    }

    /**
     * Binds contact rows and passes section queries to the indexer set after each load; until one
     * is set, sections are null and positions 0.
     */
    private class ContactsCursorAdapter extends CursorAdapter implements
            SectionIndexer {

        private SectionIndexer mIndexer;

        /**
         * Column indexes read in newView and shared by bindView and getItem; every cursor comes
         * from the same projection, so they match each loaded cursor.
         */
        private int mIdIndex, mNameIndex, mLookUpIndex;

        private CircleTransform mCircleTranform;

        public ContactsCursorAdapter(Context context) {
            // Starts without a cursor; the loader supplies one later through swapCursor.
            super(context, null, true);
            mCircleTranform = new CircleTransform();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.name.setText(cursor.getString(mNameIndex));

            // The photo is loaded from the contact's lookup URI, with the placeholder shown
            // meanwhile and the result cropped to a circle.
            Uri contactPhotoUri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                cursor.getString(mLookUpIndex));
            Picasso.with(getActivity())
                .load(contactPhotoUri)
                .placeholder(R.drawable.userpic_small)
                .transform(mCircleTranform)
                .into(viewHolder.image);

            // Only the first row of each section shows its letter. For "Adam", "Alice", "Bob",
            // positions 0 and 2 start sections A and B, so Alice's header is hidden. INVISIBLE
            // keeps the space so names stay aligned.
            if (mIndexer != null) {
                int position = cursor.getPosition();
                int section = mIndexer.getSectionForPosition(position);

                if (position == mIndexer.getPositionForSection(section)) {
                    String sortKey = getSortKey(cursor.getString(mNameIndex));
                    viewHolder.sortKey.setText(sortKey);
                    viewHolder.sortKey.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sortKey.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.sortKey.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.contact_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.sortKey = (TextView) view.findViewById(R.id.sort_key);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);

            // Indexes are taken here because the cursor is only at hand once a row is built; a
            // fresh view's bindView always follows its newView, so they are set before use.
            mIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
            mNameIndex = cursor.getColumnIndexOrThrow(
                ContactsContract.Data.DISPLAY_NAME);
            mLookUpIndex = cursor.getColumnIndexOrThrow(
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);

            view.setTag(viewHolder);
            return view;
        }

        @Override
        public Contact getItem(int position) {
            Cursor cursor = getCursor();
            Contact contact = null;

            if (cursor.moveToPosition(position)) {
                contact = new ContactDetail();
                contact.setId(cursor.getLong(mIdIndex));
                contact.setName(cursor.getString(mNameIndex));
                contact.setSortKey(getSortKey(contact.getName()));
                contact.setLookUpKey(cursor.getString(mLookUpIndex));
            }

            return contact;
        }

        public void setIndexer(SectionIndexer indexer) {
            mIndexer = indexer;
        }

        @Override
        public Object[] getSections() {
            return mIndexer != null ? mIndexer.getSections() : null;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return mIndexer != null
                    ? mIndexer.getPositionForSection(sectionIndex) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer != null ? mIndexer.getSectionForPosition(position)
                    : 0;
        }

        class ViewHolder {

            public ImageView image;

            public TextView name;

            public TextView sortKey;
        }
    }

    /**
     * Returns the upper-cased first character when it is a letter A to Z, else "#": "bob" gives
     * "B" and "émile" gives "#". The US locale keeps the case mapping independent of the device
     * language.
     */
    private String getSortKey(String sortKeyString) {
        if (sortKeyString != null) {
            String key = sortKeyString
                    .substring(0, 1).toUpperCase(Locale.US);
            if (key.matches("[A-Z]")) {
                return key;
            }
        }
        return "#";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        // With a filter, the provider's filter URI is queried with the encoded text so contacts
        // matching it come back; without one, all contacts. Either way rows are sorted by name,
        // ignoring case.
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(mCurFilter));
        } else {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        }

        return new CursorLoader(getActivity(), baseUri,
                PHONES_PROJECTION, SELECTION, null,
            ContactsContract.Contacts.DISPLAY_NAME
                    + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // The indexer is rebuilt over each new cursor so section positions match the rows shown.
        mIndexer = new AlphabetIndexer(data,
                data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
                ALPHABET);
        mAdapter.setIndexer(mIndexer);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to release, so the adapter no longer reads it.
        mAdapter.swapCursor(null);
    }

    /**
     * Used for handling onItemClick
     */
    public interface OnContactClickListener {

        /**
         * Receives the tapped row's contact in place of opening the details screen.
         */
        public void onContactClick(Contact contact);
    }
}
