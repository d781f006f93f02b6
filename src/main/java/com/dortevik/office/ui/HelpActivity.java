/*
 * Shows a page inside the help fragment that the layout declares. The toolbar becomes the action
 * bar with an up arrow, and the intent extras, which name the page, go to the fragment's onUpdate
 * on every creation.
 */
package com.dortevik.office.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.office.R;
import com.dortevik.office.api.OomaHelpFragment;

/**
 * Shows the help, legal or about page named by the "local_url" extra.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is declared in the layout, so its view exists once this returns and it has
        // not started yet.
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment keeps neither the page nor the title across a re-creation, so it is
        // updated on every creation. It loads the page and sets the title.
        OomaHelpFragment helpFragment = (OomaHelpFragment) getFragmentManager().findFragmentById(R.id.help_fragment);
        // findFragmentById finds the fragment only because setContentView above has already
        // inflated it.
        helpFragment.onUpdate(getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, returning to whichever screen opened this one; the item then
            // still goes on to the superclass.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
