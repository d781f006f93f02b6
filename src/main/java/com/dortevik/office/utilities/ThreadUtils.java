/*
 * Runs a Runnable on the main thread. On the main thread it runs at once; from any other thread it
 * is posted to the main-looper handler and runs later, so the caller cannot assume it has finished
 * when this returns.
 */
package com.dortevik.office.utilities;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    
    public static void performOnUiThread(Runnable runnable) {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            sHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
