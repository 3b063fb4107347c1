/*
 * Downloads one URL to a local file on a background thread and reports the outcome to an optional
 * delegate. A caller sets the delegate, then executes the task with the URL as the first parameter
 * and the destination path as the second. doInBackground streams the body in 4096-byte chunks,
 * reporting the running byte count to the delegate and a percentage through publishProgress. It
 * returns null on success or an error text, and onPostExecute uses that to decide whether to call
 * onDidLoadFile. isFetchingData is true while the download runs and is reset on every return path.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.zalvidor.universe2goEN.tools.Rlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("WeakerAccess")
public class LoadFiles extends AsyncTask<String, Integer, String> {

    /**
     * Implemented by the receiver of download events: onDidUpdateLoadStatus is called from the
     * background thread for each chunk read, and onDidLoadFile is called on the UI thread after a
     * successful download.
     */
    public interface LoadFilesCallback {
        void onDidLoadFile(String filename);
        void onDidUpdateLoadStatus(String filename, long bytesRead);
    }

    private String TAG = "RDEBUG" + getClass().getSimpleName();
    private LoadFilesCallback delegate;
    private Context context;
    /**
     * Destination path taken from the second execute parameter, kept so onPostExecute can pass it
     * to the delegate.
     */
    String localFileName;
    boolean isFetchingData;
    /**
     * Shared instance handed out by getInstance, created with the first context passed in and
     * reused afterwards.
     */
    private static LoadFiles instance = null;

    public LoadFiles(Context ctx) {
        super();
        this.context = ctx;
    }

    @SuppressWarnings("unused")
    public void setDelegate(LoadFilesCallback  delegate) {
        try {
            this.delegate = delegate;
        } catch (ClassCastException e) {
            Rlog.e(TAG, "Delegate " + " must implement callback");
        }
    }

    public static LoadFiles getInstance(Context context) {
        if (instance == null) {
            instance = new LoadFiles(context);
        }
        return(instance);
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection  connection = null;
        try {
            isFetchingData = true;
            // params[0] is the source URL and params[1] the destination path; fewer than two
            // parameters raise an exception, which the outer catch returns as the error text.
            localFileName = params[1];
            URL url = new URL(params[0]);
            connection = (HttpURLConnection  )url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                isFetchingData = false;
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            context.getFilesDir();
            // The destination is used exactly as given, relative or absolute, and any existing
            // file there is removed before writing.
            File file = new File(localFileName);
            if (file.exists()) {
                file.delete();
            }

            // read and write errors end the task with an error result
            try {
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // read returns -1 at end of stream; each chunk is counted and reported before it
                // is written, so the reported total includes the chunk about to be written.
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        isFetchingData = false;
                        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // the delegate gets no completion call.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow an int before the
                        // division; for example 2048 of 8192 bytes gives 25. An unknown length
                        // (-1) or zero skips the percentage.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    Log.d(TAG,String.format("LoadFile progress %d",total));
                    if (delegate != null) {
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
            isFetchingData = false;
            return e.toString();
        } finally {
            // Closes whichever streams were opened on every exit path, including early returns;
            // close failures are ignored so they cannot replace the result.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reaching here means the whole body was written; null tells onPostExecute the download
        // succeeded.
        isFetchingData = false;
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
        // A non-null result is the error text from doInBackground; only null triggers
        // onDidLoadFile.
        if (result != null) {
            Rlog.d(TAG , "Download error: " + result);
        } else {
            Rlog.d(TAG , "File downloaded");
            if (delegate != null) {
                delegate.onDidLoadFile(localFileName);
            }
        }
    }
}
