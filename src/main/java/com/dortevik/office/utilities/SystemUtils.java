/*
 * Static helpers for airplane mode, connectivity, the user-agent string, hiding the keyboard and
 * app parameters read from an asset file. initiateAppParams loads the two static parameter fields
 * from the "oomaversion.properties" asset. Their getters log a warning and return null until that
 * call has succeeded and the properties existed. isDeveloperNode builds on getVersionNode, so it
 * answers true before the parameters are loaded.
 */
package com.dortevik.office.utilities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class SystemUtils {
    public static final int NO_NETWORK_TYPE = -1;
    public static final String NODE_ALPHA = "alpha";
    public static final String NODE_BETA = "beta";

    private static String sVersionNode;
    private static String sHockeyAppKey;

    @SuppressLint("NewApi")
    public static boolean isAirplaneModeEnabled(ContentResolver cr) {
        int airplaneMode = -1;
        // noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            airplaneMode = Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, -1);
        else
            airplaneMode = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, -1);

        // Any value other than 0 counts as enabled, including the -1 returned when the setting is
        // missing.
        return airplaneMode != 0;
    }

    /**
     * True only when there is an active network and it reports connected, not merely connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * Returns a TYPE_* constant defined in the ConnectivityManager class.
     * Returns -1 if network is unavailable.
     */
    public static int getActiveTypeOfNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo == null || !activeNetworkInfo.isConnected() ? NO_NETWORK_TYPE: activeNetworkInfo.getType();
    }

    /**
     * Puts the app's version name into the first "%s" and the OS release into the second. If the
     * package lookup fails, the version name stays null and is formatted as the text "null".
     */
    public static String getUserAgent(Context context){
        String userAgentTemplate = "ooma_smb-%s-AndroidOS-%s";
        String version = Build.VERSION.RELEASE;
        String packageVersion = null;
        try {
            packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(SystemUtils.class.getName(), "Cannot find registered package for running application.");
        }
        return String.format(Locale.US, userAgentTemplate, packageVersion, version);
    }

    public static String getVersionNode() {
        if (sVersionNode == null) {
            OomaLog.w("VersionNode is null. Need to initialize application parameters! See initiateAppParams()");
        }

        return sVersionNode;
    }

    public static boolean isDeveloperNode() {
        String node = getVersionNode();

        // Null, empty, "alpha" and "beta" all count as developer nodes, so this returns true
        // before initiateAppParams has loaded a value.
        return TextUtils.isEmpty(node) || NODE_ALPHA.equals(node) || NODE_BETA.equals(node);
    }

    public static String getHockeyAppKey() {
        if (sHockeyAppKey == null) {
            OomaLog.w("AppNode is null. Need to initialize application parameters! See initiateAppParams()");
        }

        return sHockeyAppKey;
    }

    public static void initiateAppParams(final Context context) {
        final Resources res = context.getResources();
        final AssetManager assetManager = res.getAssets();

        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream inputStream = assetManager.open("oomaversion.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Missing keys give null. An IOException leaves both fields as they were, which is
            // null if this never succeeded.
            sVersionNode = properties.getProperty("ooma_release_version");
            sHockeyAppKey = properties.getProperty("hockeyapp_key");
            System.out.println("properties: " + properties);
            System.out.println("version_node: " + sVersionNode);
            System.out.println("hockeyapp_id: " + sHockeyAppKey);
        } catch (IOException e) {
            System.err.println("Failed to open microlog property file");
        }
    }

    /**
     * The token identifies the window whose input focus should close the soft keyboard; the flags
     * are 0.
     */
    public static void hideKeyboard(IBinder token, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }
}
