/*
 * Types the track-info lookups as AsyncTasks with no progress values, and defines the outcome enum
 * and the listener through which they report.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups ({@link AssetMetadataTask}, {@link RemoteMetadataTask},
 * {@link MetadataFetchTask}), so a screen keeps its pending lookup in one field and can cancel
 * it. The result reaches the task's listener on the main thread; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The outcome an {@link OnTaskCompleted} listener is told. */
    enum TaskResult { SUCCEEDED, FAILED }

    /** Listener for a finished lookup: its outcome and its result. */
    interface OnTaskCompleted {
        /**
         * response is an Object, so the listener casts it to the result type of the task it
         * started.
         */
        void onTaskCompleted(TaskResult result, Object response);
    }
}
