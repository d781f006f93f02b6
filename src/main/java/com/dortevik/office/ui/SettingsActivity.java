/*
 * Puts the toolbar up as the action bar with an up arrow, and adds SettingsFragment to the
 * container only on a first creation.
 */
package com.dortevik.office.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.office.R;

/**
 * Hosts SettingsFragment, which sets the title itself and uses this activity's progress dialog
 * while it saves the calling mode.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a re-creation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            // replace rather than add, so the container never holds two settings fragments.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as back, closing this screen; the item still goes on to the superclass
            // afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
