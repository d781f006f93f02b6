/*
 * Shows one of three bundled HTML pages (help, about or legal) in a WebView and sets the activity
 * title to match. The local_url string in the Bundle passed to onUpdate chooses the page, which
 * needs onCreateView to have set mWebView first. The about page is read as text so its version
 * tokens can be replaced with the installed package's version name and code. onStart reports the
 * current title to analytics.
 */
package com.dortevik.office.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.ui.Updateable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to show help/about/legal screens.
 */
public class OomaHelpFragment extends Fragment implements Updateable {

    public static final String EXTRA_LOCAL_URL = "local_url";

    private static final String URL_HELP = "file:///android_asset/help.html";
    private static final String URL_ABOUT = "file:///android_asset/about.html";
    private static final String URL_LEGAL = "file:///android_asset/legal.html";

    private static final String BUILD_VER_TOKEN = "%BUILD_VERSION%";
    private static final String BUILD_NUM_TOKEN = "%BUILD_NUMBER%";

    private WebView mWebView;

    private int mCurrentTitleResource;

    /**
     * Maps each asset URL to its title string resource; these three URLs are the only values
     * updateFragment accepts.
     */
    private final Map<String, Integer> mTitles;

    public OomaHelpFragment() {
        this.mTitles = new HashMap<String, Integer>();

        this.mTitles.put(URL_HELP, R.string.main_menu_help);
        this.mTitles.put(URL_ABOUT, R.string.main_menu_about);
        this.mTitles.put(URL_LEGAL, R.string.main_menu_legal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.ooma_help, container, false);

        this.mWebView = (WebView) layout.findViewById(R.id.webview);

        return layout;
    }

    @Override
    public void onUpdate(Bundle data) {
        updateFragment(data);
    }

    private void updateFragment(Bundle data) {
        final String localUrl = data.getString(EXTRA_LOCAL_URL);

        if (!TextUtils.isEmpty(localUrl)) {
            if (localUrl.equals(URL_ABOUT)) {
                showAboutScreen(localUrl);
            } else {
                this.mWebView.loadUrl(localUrl);
            }
        }
        // Runs even for an empty URL; a URL missing from mTitles returns null, and unboxing that
        // into the int field throws a NullPointerException.
        this.mCurrentTitleResource = this.mTitles.get(localUrl);

        getActivity().setTitle(this.mCurrentTitleResource);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Relies on an earlier update having set mCurrentTitleResource to a valid string resource.
        AnalyticsManager.trackScreen(getActivity().getString(this.mCurrentTitleResource));
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    private void showAboutScreen(final String assetUrl) {
        String resultedData = null;
        try {
            InputStream assetStream = getActivity().getAssets().open(Uri.parse(assetUrl).getLastPathSegment());

            int size = assetStream.available();
            byte[] buffer = new byte[size];

            assetStream.read(buffer);
            assetStream.close();

            Activity activity = getActivity();
            PackageInfo pInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);

            // Decoded with the platform default charset, as the suppressed warning notes.
            resultedData = new String(buffer);

            // replaceAll treats the tokens as regular expressions, which match literally because %
            // has no special meaning; for example, versionCode 42 turns %BUILD_NUMBER% into "42".
            resultedData = resultedData.replaceAll(BUILD_VER_TOKEN, pInfo.versionName)
                    .replaceAll(BUILD_NUM_TOKEN, String.valueOf(pInfo.versionCode));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (resultedData != null) {
            // Using the asset URL as the base lets relative links and images in the page resolve
            // against the assets folder. After any read or package lookup failure, the unmodified
            // page loads directly instead.
            this.mWebView.loadDataWithBaseURL(URL_ABOUT, resultedData, "text/html", "UTF-8", null);
        } else {
            this.mWebView.loadUrl(assetUrl);
        }
    }

}
