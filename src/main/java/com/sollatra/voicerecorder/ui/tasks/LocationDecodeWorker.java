package com.sollatra.voicerecorder.ui.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import app.consent.RecordingDatabase;

import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.model.Record;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background job that names the places of saved recordings. Recordings whose location is still
 * "Unknown" get the place found for their coordinates by the Geocoder. Rows the Geocoder cannot
 * name (no service, no network) stay "Unknown" and are tried again on the next run.
 */
public class LocationDecodeWorker implements Runnable {

    // One thread, so runs never overlap and queue up in order.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;

    private LocationDecodeWorker(Context context) {
        this.context = context;
    }

    public static void enqueue(Context context) {
        executor.execute(new LocationDecodeWorker(context.getApplicationContext()));
    }

    @Override
    public void run() {
        if (!Geocoder.isPresent()) {
            return;
        }
        RecordingDatabase database = RecordingDatabase.getInstance(context);
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        for (Record record : database.getUnlocatedRecordings()) {
            double latitude = record.location.latitude;
            double longitude = record.location.longitude;
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    continue;
                }
                String name = placeName(addresses.get(0));
                if (name != null) {
                    database.updateLocation(record.getPath(), new Location(name, longitude, latitude));
                }
            } catch (IOException e) {
                // The service is unreachable; the rest waits for the next run.
                return;
            } catch (IllegalArgumentException e) {
                // Coordinates out of range; this row cannot be named.
            }
        }
    }

    /**
     * Town (or the nearest wider area) and country, e.g. "Lyon, France"; the first address line
     * when neither is known.
     */
    private static String placeName(Address address) {
        String place = address.getLocality();
        if (place == null) place = address.getSubAdminArea();
        if (place == null) place = address.getAdminArea();
        String country = address.getCountryName();
        if (place != null && country != null) return place + ", " + country;
        if (place != null) return place;
        if (country != null) return country;
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
    }
}
