/*
 * Keeps one count of unheard voicemails, shared by every screen that registers a listener.
 * refreshVoicemailsCount walks the voicemail pages on a new thread, counting the messages flagged
 * new, and then sets the volatile count and the fetched flag. setVoicemailsCount replaces the
 * count directly. Each change, and each read through getVoicemailsCount, posts the current count
 * to the listeners on the UI thread. Once a count has been fetched, a refresh without force only
 * posts it again.
 */
package com.dortevik.office.services;

import android.content.Context;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.models.voicemail.Messages;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that holds the number of waiting (unheard) voicemails. The count is fetched off the
 * main thread or pushed by MissedVoicemailsReceiver, and delivered to the listeners on the main
 * thread.
 */
public class VoicemailService {
    /** The API returns voicemails in pages of this size, addressed by start offset. */
    private static final int PAGE_SIZE = 10;

    private static VoicemailService mInstance;

    private final List<OnVoicemailListener> mListeners = new ArrayList<OnVoicemailListener>();
    /**
     * Volatile because the worker thread and setVoicemailsCount write it while the UI thread reads
     * it.
     */
    private volatile int mVoicemailsCount;
    /**
     * True only after every page was counted without error; release discards it along with the
     * instance.
     */
    private volatile boolean mIsFetched;

    public interface OnVoicemailListener {
        void onVoicemailCountFetched(int fetchedCount);
    }

    private VoicemailService() {}

    public static VoicemailService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VoicemailService();
        }
        return mInstance;
    }

    /**
     * Drops the count and the listeners; the next getInstance builds a new service.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        mListeners.clear();
        // Cleared so the next getInstance builds a fresh service whose count is not yet fetched.
        mInstance = null;
    }

    public void addVoicemailListener(OnVoicemailListener listener) {
        // A listener already registered is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeVoicemailListener(OnVoicemailListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the current count and also hands it to the listeners.
     */
    public int getVoicemailsCount() {
        notifyListeners();
        return mVoicemailsCount;
    }

    public void setVoicemailsCount(int count) {
        // Replaces the count without setting mIsFetched, so a later refresh without force still
        // fetches.
        mVoicemailsCount = count;
        notifyListeners();
    }

    /**
     * Counts the unheard voicemails of every page, off the main thread. Without forceUpdate a count
     * already fetched is only handed to the listeners again. A failed fetch keeps the last count.
     */
    public void refreshVoicemailsCount(boolean forceUpdate) {
        if (mIsFetched && !forceUpdate) {
            notifyListeners();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    int startIndex = 0;
                    List<Message> messages;
                    // Pages are requested at offsets 0, 10, 20 and so on until one holds fewer
                    // than 10 items. With 23 voicemails the calls return 10, 10 and 3 items; with
                    // 20, a third call returns an empty list and ends the loop.
                    do {
                        Messages page = OomaOfficeAPI.getInstance().getVoicemails(startIndex);
                        // A null page or a null list counts nothing and ends the loop.
                        messages = page == null ? null : page.getMessages();
                        if (messages != null) {
                            for (Message message : messages) {
                                if (message.isIsNew()) {
                                    count++;
                                }
                            }
                        }
                        startIndex += PAGE_SIZE;
                    } while (messages != null && messages.size() == PAGE_SIZE);
                    // Set only after every page is counted; an exception on any page leaves both
                    // the count and the flag as they were.
                    mVoicemailsCount = count;
                    mIsFetched = true;
                    notifyListeners();
                } catch (Exception e) {
                    OomaLog.e("Cannot fetch voicemails: " + e.getMessage());
                }
            }
        }.start();
    }

    private void notifyListeners() {
        ThreadUtils.performOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = mVoicemailsCount;
                // Iterates a copy, so listeners may unregister inside their callback.
                for (OnVoicemailListener listener : new ArrayList<OnVoicemailListener>(mListeners)) {
                    listener.onVoicemailCountFetched(count);
                }
            }
        });
    }
}
