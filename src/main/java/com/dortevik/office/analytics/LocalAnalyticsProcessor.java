/*
 * Counts screen views and events in memory, and on release writes them as JSON to a session file
 * in the external storage root. Every file operation goes through executeSessionFileTask, which
 * queues it on one single-thread executor. Tasks therefore run one at a time in submission order,
 * and each holds an exclusive lock on the file while it runs. The constructor queues a task that
 * recreates the file with only the version object, and release queues the full data write and then
 * shuts the queue down. The tracking methods touch only the maps, never the file.
 */
package com.dortevik.office.analytics;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dortevik.office.utilities.OomaLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for the local analytics processor.
 * Collected data is written to a session file on external storage.
 */
public class LocalAnalyticsProcessor implements IAnalyticsProcessor {
    private static final String LOG_TAG = "Analytics";

    private static final String SESSION_FILE_NAME = "analytics_office.json";
    private static final int DEV_ANALYTICS_VERSION = 1;

    /**
     * The single worker thread keeps file tasks in submission order and stops them overlapping.
     * The FileLock alone does not coordinate threads inside one process.
     */
    private final ExecutorService mSessionQueue;
    /**
     * Hit count per event; two events share a count only when the map's equals and hashCode treat
     * them as the same key.
     */
    private final Map<Event, Integer> mEvents;
    /**
     * Hit count per screen path; a path's count starts at 1 on its first hit.
     */
    private final Map<String, Integer> mScreens;

    /**
     * A step that runs on the queue's thread while the session file is locked;
     * executeSessionFileTask logs any IOException it throws.
     */
    private interface SessionTask {
        void execute(final File sessionFile) throws IOException;
    }

    public LocalAnalyticsProcessor() {
        this.mSessionQueue = Executors.newSingleThreadExecutor();
        this.mEvents = new HashMap<Event, Integer>();
        this.mScreens = new HashMap<String, Integer>();

        // createNewSessionFile only queues its task, so the constructor does no storage work on the
        // caller's thread, and the version write it queues comes before any save that release queues.
        createNewSessionFile();
    }

    @Override
    public void trackScreen(final String path) {
        Log.d(LOG_TAG, "Screen: " + path);

        // Example: trackScreen("Home") called twice leaves {"Home": 2}, which is later written as
        // {"name":"Home","qty":2}.
        Integer hits = mScreens.get(path);
        if (hits == null) {
            hits = 1;
        } else {
            hits += 1;
        }
        mScreens.put(path, hits);
    }

    @Override
    public void trackEvent(final Event event) {
        Log.d(LOG_TAG, "Event: " + event.toString());

        // Same counting as trackScreen, keyed by the Event itself.
        Integer hits = mEvents.get(event);
        if (hits == null) {
            hits = 1;
        } else {
            hits += 1;
        }
        mEvents.put(event, hits);
    }

    @Override
    public void release() {
        // The maps are read on the queue's thread when this runnable runs, so the snapshot
        // includes hits tracked up to that moment, not only those before release was called.
        final Runnable savingSessionTask = new Runnable() {
            @Override
            public void run() {
                // saveDataToSessionFile only queues the write, so it runs after this runnable and
                // after any file task already waiting.
                saveDataToSessionFile(getAnalyticsDataAsJSON());
                // Every write is queued by now; they still run, then the queue's thread ends.
                mSessionQueue.shutdown();
            }
        };
        // Once this runnable shuts the executor down, it accepts no new tasks, so the data is
        // written once per instance.
        this.mSessionQueue.execute(savingSessionTask);
    }

    private void createNewSessionFile() {
        executeSessionFileTask(new SessionTask() {
            @Override
            public void execute(File sessionFile) throws IOException {
                // The "rw" open in executeSessionFileTask creates the file if it is absent, so it
                // already exists here; delete and createNewFile leave an empty file before the
                // version is written.
                if (sessionFile.exists()) {
                    sessionFile.delete();
                }
                sessionFile.createNewFile();

                // This call queues a separate locked task behind whatever is already waiting
                // rather than writing inline.
                saveDataToSessionFile(getAnalyticsVersionAsJSON());
            }
        });
    }

    private void saveDataToSessionFile(final JSONObject data) {
        executeSessionFileTask(new SessionTask() {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
            public void execute(final File sessionFile) throws IOException {
                FileWriter fileWriter = null;
                try {
                    // FileWriter without an append flag truncates the file, so each save replaces
                    // the earlier contents; the data object from getAnalyticsDataAsJSON therefore
                    // carries its own analytics_version.
                    fileWriter = new FileWriter(sessionFile);
                    // toString(1) indents nested values by one space per level; a JSONException
                    // here leaves the just-truncated file empty.
                    fileWriter.append(data.toString(1));
                } catch (JSONException e) {
                    OomaLog.e("Error during formating output JSON: " + e.getMessage());
                } finally {
                    if (fileWriter != null) {
                        // Flush and close run even when formatting failed; an IOException from
                        // them propagates to executeSessionFileTask, which logs it.
                        fileWriter.flush();
                        fileWriter.close();
                    }
                }
            }
        });
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; every other state, including a read-only mount, skips
     * the task after this warning.
     */
    private boolean isExternalStorageWritable() {
        boolean result = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else {
            OomaLog.w("SD card is not mounted. Analytics data will not be wrote down!");
        }
        return result;
    }

    private void executeSessionFileTask(final SessionTask sessionTask) {
        final Runnable sessionFileRunnable = new Runnable() {
            @Override
            public void run() {

                // When storage is not mounted, the task is dropped rather than retried.
                if (isExternalStorageWritable()) {
                    final File sessionFile = new File(Environment.getExternalStorageDirectory(),
                            SESSION_FILE_NAME);
                    FileChannel channel = null;
                    FileLock lock = null;
                    try {
                        channel = new RandomAccessFile(sessionFile, "rw").getChannel();
                        // lock() blocks until this process holds an exclusive lock on the whole
                        // file, so other processes that lock the same file cannot write mid-task.
                        lock = channel.lock();
                        sessionTask.execute(sessionFile);
                    } catch (IOException e2) {
                        OomaLog.e("Error occured during session file task: " + e2.getMessage());
                    } finally {
                        // The lock is released before the channel closes. Both steps run even when
                        // the task failed, and a failure here is only logged.
                        try {
                            if (lock != null) {
                                lock.release();
                            }
                            if (channel != null) {
                                channel.close();
                            }
                        } catch (IOException e1) {
                            OomaLog.e(
                                    "Cannot release the analytics session file: " + e1.getMessage());
                        }
                    }
                }
            }
        };
        this.mSessionQueue.execute(sessionFileRunnable);
    }

    private JSONObject getAnalyticsDataAsJSON() {
        // Starts from the version object so the written file keeps analytics_version; events and
        // screens are added as arrays.
        JSONObject result = getAnalyticsVersionAsJSON();
        try {
            JSONArray eventsArray = new JSONArray();
            for (Map.Entry<Event, Integer> entry : this.mEvents.entrySet()) {
                eventsArray.put(getEventJSONFromEntry(entry));
            }
            JSONArray screensArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : this.mScreens.entrySet()) {
                screensArray.put(getScreenJSONFromEntry(entry));
            }

            result.put("events", eventsArray);
            result.put("screens", screensArray);
        } catch (JSONException e) {
            OomaLog.e("Cannot create analytics JSON representation.");
        }
        return result;
    }

    private JSONObject getAnalyticsVersionAsJSON() {
        JSONObject versionObject = new JSONObject();
        try {
            versionObject.put("analytics_version", DEV_ANALYTICS_VERSION);
        } catch (JSONException e) {
            OomaLog.e("Cannot create analytics version node: " + e.getMessage());
        }
        return versionObject;
    }

    /**
     * Example: category "call", empty action, null label and value, and count 3 give
     * {"category":"call","qty":3}. TextUtils.isEmpty treats null and "" alike, so those fields are
     * left out, while qty is always present.
     */
    private JSONObject getEventJSONFromEntry(final Map.Entry<Event, Integer> entry)
            throws JSONException {
        Event key = entry.getKey();
        Integer value = entry.getValue();
        JSONObject result = new JSONObject();
        final String category = key.getCategory();
        if (!TextUtils.isEmpty(category)) {
            result.put("category", category);
        }
        final String action = key.getAction();
        if (!TextUtils.isEmpty(action)) {
            result.put("action", key.getAction());
        }
        final String label = key.getLabel();
        if (!TextUtils.isEmpty(label)) {
            result.put("label", key.getLabel());
        }
        final String valueStr = key.getValue();
        if (!TextUtils.isEmpty(valueStr)) {
            result.put("value", key.getValue());
        }
        result.put("qty", value);
        return result;
    }

    /**
     * Writes the path as name and its count as qty, with no filtering of empty paths.
     */
    private JSONObject getScreenJSONFromEntry(final Map.Entry<String, Integer> entry)
            throws JSONException {
        String key = entry.getKey();
        Integer value = entry.getValue();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", key);
        jsonObject.put("qty", value);
        return jsonObject;
    }
}
