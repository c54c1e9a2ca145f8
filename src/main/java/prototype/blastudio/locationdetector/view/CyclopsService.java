/*
 * Started service that registers for GPS fixes when created and writes each fix's latitude and
 * longitude as strings into the shared preferences, replacing the previous pair. It unregisters
 * when destroyed and offers no binding.
 */
package prototype.blastudio.locationdetector.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import prototype.blastudio.locationdetector.model.Constans;
import prototype.blastudio.locationdetector.model.SharedPreference;

/**
 * Stores the GPS position under lat_position and long_position, which the requests send as lat
 * and long.
 */
public class CyclopsService extends Service implements LocationListener {
    private LocationManager mLocationManager;
    private SharedPreference mSharedPreference;

    /**
     * Reports only whether the GPS provider is switched on, not whether a fix has been received
     * yet.
     */
    public static boolean isLocationDetected(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreference = SharedPreference.getInstance();
        // Init comes before registration because onLocationChanged writes through the preferences
        // and would otherwise hit a null field.
        mSharedPreference.Init(getApplicationContext());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With a minimum distance of 0, updates depend only on the INTERVAL time gap in
        // milliseconds, not on movement.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constans.INTERVAL, 0, this);
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both keys go in one edit, so they change together; a latitude of -6.9147 is stored as
        // the text -6.9147.
        mSharedPreference.getmSharedPreferences().edit()
                .putString("lat_position", String.valueOf(location.getLatitude()))
                .putString("long_position", String.valueOf(location.getLongitude()))
                .apply();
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
