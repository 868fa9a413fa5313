package app.recorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.consent.NotesDatabase;

import com.sollatra.voicerecorder.model.Location;

/**
 * Follows the device location while a recording runs (ACCESS_COARSE_LOCATION, asked for in the
 * settings). getLocation gives the last fix as a Location named "Unknown"; LocationDecodeWorker
 * later replaces that name with the place found for the coordinates.
 */
public class LocationTracker implements LocationListener {

    // Updates at most once a minute or every 50 m; a recording needs only a rough place.
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final float MIN_DISTANCE_M = 50f;

    private final Context context;
    private final LocationManager locationManager;
    private volatile android.location.Location lastFix;
    private boolean listening = false;

    public LocationTracker(NotesDatabase database, Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Does nothing without location permission or location service. Starts from the newest
     * location the enabled providers already know.
     */
    public void start() {
        if (locationManager == null || !hasPermission()) {
            return;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                android.location.Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
                    lastFix = known;
                }
                locationManager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                listening = true;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    /**
     * The last fix, or an empty location when there is none.
     */
    public Location getLocation() {
        android.location.Location fix = lastFix;
        if (fix == null) {
            return new Location();
        }
        return new Location("Unknown", fix.getLongitude(), fix.getLatitude());
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        lastFix = location;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
