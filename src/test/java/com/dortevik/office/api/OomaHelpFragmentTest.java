package com.dortevik.office.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dortevik.office.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OomaHelpFragmentTest {

    @Test
    public void aboutPageShowsTheBuildVersionAndTitle() {
        // As its host does: the fragment's view exists and gets the page before it starts.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        OomaHelpFragment fragment = new OomaHelpFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        Bundle data = new Bundle();
        data.putString(OomaHelpFragment.EXTRA_LOCAL_URL, "file:///android_asset/about.html");
        fragment.onUpdate(data);
        controller.start().resume();

        WebView webView = (WebView) fragment.getView().findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Version 1.0 (build 1)"));
        assertEquals("About", activity.getTitle().toString());
    }
}
