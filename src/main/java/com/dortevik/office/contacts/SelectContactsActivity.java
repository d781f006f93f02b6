/*
 * Reuses the contacts fragment declared in its layout as a picker: it replaces the fragment's
 * click handling, sends the chosen contact back to the caller through setResult, and finishes. The
 * calling screen reads the result in onActivityResult.
 */
package com.dortevik.office.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.office.R;
import com.dortevik.office.models.Contact;
import com.dortevik.office.ui.BaseActivity;

/**
 * Contact picker: a tapped contact is returned with RESULT_OK as the Parcelable extra
 * ContactsFragment.CONTACT_EXTRA. Back or up returns RESULT_CANCELED.
 */
public class SelectContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.select_contacts_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected through android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.select_contact_title);

        // Set on every creation: without a listener the fragment opens the contact's details.
        ContactsFragment contactsFragment = (ContactsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.select_contacts_fragment);
        // The fragment must be declared in activity_select_contacts with this id. Otherwise
        // findFragmentById returns null and this call throws NullPointerException.
        contactsFragment.setOnContactClickListener(new ContactsFragment.OnContactClickListener() {
            @Override
            public void onContactClick(Contact contact) {
                // The adapter gives null when its cursor cannot reach the row; the tap is ignored.
                if (contact != null) {
                    // The contact goes in as a Parcelable extra, and the caller reads it back with
                    // the same CONTACT_EXTRA key.
                    setResult(Activity.RESULT_OK, new Intent().putExtra(ContactsFragment.CONTACT_EXTRA, contact));
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so it finishes without setting a result, and the
            // caller gets the default RESULT_CANCELED.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
