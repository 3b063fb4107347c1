/*
 * Checks network connectivity off the main thread: execute runs doInBackground on a worker, which
 * probes internet reachability and hands the boolean to the delegate given through setDelegate.
 * The probe tries a one-packet ping, an HTTP fetch and an address reachability test in turn,
 * stopping at the first success. isWifiAvailable is a separate static check that only asks the
 * system about a connected Wi-Fi network.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class InternetHelper extends AsyncTask<String, Void, String> {

    private InternetHelperCallback delegate;

    private String TAG="RDEBUG"+this.getClass().getSimpleName();

    public interface InternetHelperCallback {
        void onInternetState(boolean internetReachable);
    }

    public void setDelegate(InternetHelperCallback ic) {
        try {
            delegate = ic;
        } catch (ClassCastException e) {
            Rlog.e(TAG,"Delegate  must implement callback");
        }
    }

    @Override
    protected String doInBackground(String... params) {

        boolean internetReachable=isInternetReachable();
        // The callback runs on the worker thread, not the UI thread. With no delegate set, the
        // result is discarded.
        if (delegate!=null) {delegate.onInternetState(internetReachable);}


        return "";
    }

    // check only for local wifi network
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A null NetworkInfo, as on a device without Wi-Fi, counts as unavailable.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        return false;
    }


    // check for connection to the internet
    private boolean isInternetReachable(){
        boolean reachable = false;

        try {
        //try to ping www.google.com
        Process pingProcess = java.lang.Runtime.getRuntime().exec("ping -c 1 www.google.com");
        // waitFor blocks until ping exits. Exit code 0 means a reply arrived; any other code or an
        // exception leaves reachable false, so the HTTP probe runs.
        int exitVal = pingProcess.waitFor();
        pingProcess.destroy();

            if (exitVal == 0) {
                reachable = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!reachable) {
            try {

                //try to get www.google.com
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.getContent();
                urlc.disconnect();
                // Reached only if opening the connection and fetching the content threw nothing.
                reachable = true;


            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        if (!reachable) {
            try {
                InetAddress address = InetAddress.getByName("www.vendor.example");
                // Last resort, run only when both earlier probes failed. isReachable gives up
                // after 30 ms, so a slow host counts as unreachable.
                reachable = address.isReachable(30); // 30 milliseconds
            } catch (Exception ex) {
                Rlog.e(TAG, ex);
            }
        }


        return reachable;
    }

}
