/*
 * Opens HelpActivity the way the About item does, with a local_url extra naming the bundled about
 * page. It checks that the page the WebView loaded contains the build version and that the
 * activity title is "About". The page is read from the WebView shadow's last loadDataWithBaseURL
 * call, so the activity must load the HTML as data for the check to see it.
 */
package com.dortevik.office.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dortevik.office.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void aboutPageShowsTheBuildVersionAndTitle() {
        // As HomeActivity's About item opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("local_url", "file:///android_asset/about.html");
        Activity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        // The layout's WebView is the fragment's whole view.
        WebView webView = (WebView) activity.getFragmentManager().findFragmentById(R.id.help_fragment).getView();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The page is passed as the failure message, so a failed check prints the whole HTML.
        assertTrue(page, page.contains("Version 1.0 (build 1)"));
        assertEquals("About", activity.getTitle().toString());
    }
}
