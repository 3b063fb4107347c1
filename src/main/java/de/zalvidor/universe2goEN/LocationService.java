/*
 * Gets a single location fix when started and hands it to the shared Orientation instance.
 * onStartCommand registers this service as listener with whichever of the network and GPS
 * providers are enabled. The first fix from either provider is converted to radians and passed as
 * longitude then latitude, after which the listener is removed. onDestroy removes the listener
 * again in case no fix arrived. Binding is not supported, as onBind returns null.
 */
package de.zalvidor.universe2goEN;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.Rlog;

public class LocationService extends Service implements LocationListener {


    private final String TAG = "RDEBUG" + getClass().getSimpleName();

    private LocationManager locationManager;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateLocation() {
        try {
            // Requests use a minimum interval of 60 000 ms and a minimum distance of 10 000 m; a
            // disabled provider is skipped, and if both are disabled no fix arrives. Any
            // exception, such as a missing location permission, is only logged.
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        60 * 1000,
                        10 * 1000, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        60 * 1000,
                        10 * 1000, this);
            }
        } catch (Exception ex) {
            Rlog.e(TAG, ex);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Rlog.i(TAG, "LocationService started");

        updateLocation();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // locationManager stays null if onStartCommand never ran, hence the check.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Rlog.i(TAG, "Location from GPS data set to Orientation " + location.getLatitude() + "," + location.getLongitude());
        Orientation.getInstance(getApplicationContext()).setGeoPosition(
                Constants.degreesToRadians((float) location.getLongitude()),
                Constants.degreesToRadians((float) location.getLatitude()),
                true);
        // Removing this listener unregisters it from both providers at once, so only the first fix
        // is used.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
