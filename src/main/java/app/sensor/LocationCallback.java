/*
 * Only logs each fix it receives, as latitude,longitude, through DeviceUtil.logDebug; the fix is
 * neither kept nor returned.
 */
package app.sensor;

import android.location.Location;
import android.location.LocationListener;

import androidx.annotation.NonNull;

import app.device.util.DeviceUtil;

/** Receives the fix that DeviceUtil.getLocation asks for when there is no last known one. */
public class LocationCallback implements LocationListener {
    @Override
    public void onLocationChanged(@NonNull Location location) {
        DeviceUtil.logDebug("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
    }
}
