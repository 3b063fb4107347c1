/*
 * Downloads a queue of files one at a time with an AsyncTask and reports progress to an optional
 * DownloadHelperCallback. Callers queue entries with addFileToDownloadQueue, then call
 * startMediaFilesDownload, which runs a DownloadFiles task on the head of the queue; the task
 * reports byte counts back through this class's DownloadFilesCallback methods. When a file
 * completes, onDidLoadFile drops the entry and calls startMediaFilesDownload again, advancing
 * currentIndex until the queue is empty and onDidFinishList fires. Loading state, counters and the
 * current entry are static and shared by all instances, while queue and delegate are per instance.
 */
package de.zalvidor.universe2goEN.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadHelper  implements DownloadFilesCallback {

    private static final boolean LOG=false;

    private String TAG = "RDEBUG" + getClass().getSimpleName();

    /**
     * Head of the queue currently being fetched.
     */
    private static DownloadListEntry currentDownloadEntry;
    private ArrayList<DownloadListEntry> downloadQueue = new ArrayList<DownloadListEntry>();

    /**
     * True from the first started download until the queue empties or stop is called.
     */
    public static boolean isLoading=false;
    /**
     * Number of files in the current run, sent as listCount; grows when files are queued while a
     * run is active.
     */
    private static int listCountAtStart;
    /**
     * Zero-based position of the current file in the run; each continuation call to
     * startMediaFilesDownload adds one.
     */
    private static int currentIndex;

    private DownloadHelperCallback delegate=null;
    DownloadFiles fileLoader;

    /**
     * A progress callback is sent only when the percentage has grown by more than this many points
     * since the last report.
     */
    public static float percentageDeltaUpdate=5.0f;
    /**
     * Reset to 0 for every new file.
     */
    private static float lastReportedPercentage;

    public void setDelegate(DownloadHelperCallback delegate) {
        try {
            this.delegate = delegate;
        } catch (ClassCastException e) {
            Rlog.e(TAG, "Delegate " + " must implement callback");
        }
    }

    /**
     * One queued download; fileSize is the expected byte count and the divisor for progress
     * percentages.
     */
    public static class DownloadListEntry {
        final String url;
        final String localFilename;
        final int fileVersion;
        final long fileSize;
        boolean isLoading;
        long bytesLoaded;

        DownloadListEntry(String url, String localFilename, long fileSize, int fileVersion) {
            this.fileSize = fileSize;
            this.fileVersion = fileVersion;
            this.url = url;
            this.localFilename = localFilename;
            this.isLoading = false;
            this.bytesLoaded = 0;
        }
    }

    /**
     * Listener for the whole queue: per-file progress with its position in the run, per-file
     * completion and the end of the queue.
     */
    public interface DownloadHelperCallback {
        void onDidUpdateLoadStatus(int listCount, int currentIndex, String localFilename, float percentage);
        void onDidLoadFile(String localFilename);
        void onDidFinishList();
    }

    /**
     * During a run the new entry also raises the run total; otherwise startMediaFilesDownload
     * counts it when the run begins.
     */
    public void addFileToDownloadQueue( String url, String localFilename,  long fileSize, int fileVersion) {
        DownloadListEntry entry = new DownloadListEntry(url, localFilename, fileSize, fileVersion);
        downloadQueue.add(entry);
        if (isLoading) {
            listCountAtStart++;
        }
    }

    /**
     * The first call of a run sets the index to 0; calls made while loading, as from
     * onDidLoadFile, advance it by one.
     */
    public void startMediaFilesDownload() {
        Log.d("DownloadHelper", "startMediaFilesDownload");
        if (!isLoading) {
            listCountAtStart = downloadQueue.size();
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        // Finished entries are removed before this call, so the head of the queue is the next file
        // to fetch.
        if (downloadQueue.size() > 0) {
            isLoading = true;
            currentDownloadEntry = downloadQueue.get(0);
            currentDownloadEntry.isLoading = true;
            lastReportedPercentage = 0.0f;
            fileLoader = new DownloadFiles();
            fileLoader.setDelegate(this);
            // URL and destination path arrive in doInBackground as sUrl[0] and sUrl[1].
            fileLoader.execute(currentDownloadEntry.url, currentDownloadEntry.localFilename);
        } else {
            // An empty queue ends the run: counters reset and the delegate hears onDidFinishList,
            // even when nothing was ever queued.
            isLoading = false;
            listCountAtStart = 0;
            if (delegate!=null) {
                delegate.onDidFinishList();
            }
        }
    }

    // DOWNLOAD FILE CALLBACKS
    // -----------------------
    @Override
    public void onDidUpdateLoadStatus(String localFilename, long byteDownloaded) {
        // Called on the task's worker thread after every chunk read.
        currentDownloadEntry.bytesLoaded = byteDownloaded;
        if (delegate!=null) {
            // Example: 1,200,000 of 4,000,000 bytes gives 30; if 24 was last reported, the gain of
            // 6 exceeds 5 and a callback is sent.
            float currentPercentage = (float) byteDownloaded * 100 / (float)currentDownloadEntry.fileSize;
            if (currentPercentage - lastReportedPercentage > percentageDeltaUpdate) {
                lastReportedPercentage = currentPercentage;
                delegate.onDidUpdateLoadStatus(listCountAtStart, currentIndex, localFilename, currentPercentage);
            }
        }
    }

    @Override
    public void onDidLoadFile(String localFilename) {
        if (delegate!=null) {
            delegate.onDidLoadFile(localFilename);
        }
        for(DownloadListEntry entry : downloadQueue) {
            if (entry == currentDownloadEntry) {
                // Breaking right after remove leaves the for-each before its iterator can throw
                // ConcurrentModificationException.
                downloadQueue.remove(entry);
                break;
            }
        }
        startMediaFilesDownload();
    }

    /**
     * Does nothing until a task has been started; afterwards it empties the queue, resets counters
     * and cancels the task with interrupt, without calling onDidFinishList.
     */
    public void stop() {
        if (fileLoader!=null) {
            Log.d("DownloadHelper", "stop downloads");
            downloadQueue.clear();

            listCountAtStart = 0;
            currentIndex = 0;

            isLoading = false;

            fileLoader.cancel(true);
        }
    }

    /**
     * Fetches one URL into one local file on a worker thread; the result is null on success or an
     * error text, which onPostExecute uses to decide whether to report completion.
     */
    private static class DownloadFiles extends AsyncTask<String, Integer, String> {

        private String TAG = "RDEBUG" + getClass().getSimpleName();
        private DownloadFilesCallback delegate=null;
        public void setDelegate(DownloadFilesCallback delegate) {
            try {
                this.delegate = delegate;
            } catch (ClassCastException e) {
                Rlog.e(TAG, "Delegate " + " must implement callback");
            }
        }

        String localFileName;
        boolean isFetchingData=false;
        @Override
        protected String doInBackground(String... sUrl) {
            isFetchingData=true;
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                localFileName=sUrl[1];
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    isFetchingData = false;
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // download the file
                input = connection.getInputStream();

                File outputFile = new File( localFileName);
                // delete already existing
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // errors while reading or writing end the task with an error
                try {
                    output = new FileOutputStream(outputFile);

                    // Reads in 4 KB chunks; total is the running byte count sent with each
                    // progress report.
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                            // no completion is reported and the queue does not advance.
                            input.close();
                            isFetchingData = false;
                            return null;
                        }
                        total += count;
                        // Progress goes straight to the delegate from the worker thread, not
                        // through publishProgress.
                        if (delegate!=null) {
                            delegate.onDidUpdateLoadStatus(localFileName, total);
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();

                    output.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    isFetchingData = false;
                    return e.toString();
                }

            } catch (Exception e) {
                isFetchingData=false;
                return e.toString();
            } finally {
                // Closing again after the normal path is harmless; close errors are ignored so the
                // connection is still disconnected.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            isFetchingData=false;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null)
            {
                // the queue stops here, the file is not reported as loaded
                Rlog.d(TAG, "Download error: " + result);
            }
            else
            {
                // Success is the only path that advances the queue, through
                // DownloadHelper.onDidLoadFile.
                Rlog.d(TAG, "File downloaded");
                if (delegate!=null) {
                    delegate.onDidLoadFile( localFileName);
                }
            }
        }
    }
}
