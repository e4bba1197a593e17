package com.quameto.android.pos.service;

import android.net.NetworkInfo;

/**
 * Hooks a running download reports to; T is its result type.
 */
public interface StartCompletionCallback<T> {
    public static interface Progress {
        /**
         * ERROR is negative; the other codes rise in step order, from connecting to finished
         * processing.
         */
        public static final int ERROR = -1;
        public static final int CONNECT_SUCCESS = 0;
        public static final int GET_INPUT_STREAM_SUCCESS = 1;
        public static final int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        public static final int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }

    /**
     * Gets the active network info.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Reports download progress.
     *
     * @param progressCode
     *            one of the constants defined in StartCompletionCallback.Progress
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    /**
     * Delivers the result of the download.
     */
    void updateFromDownload(T result);

    /**
     * Signals that the download has finished.
     */
    void finishDownloading();
}
