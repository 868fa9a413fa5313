/*
 * Shows every recording that has a location as a marker on a map, grouped through a cluster
 * manager. onCreate loads the records and a start position before asking for the map, and
 * onMapReady then centers the camera, wires clustering and the record dialog, and adds the
 * markers. Recordings at exactly the same coordinates are fanned out in a small circle so each one
 * stays tappable. The camera target is saved to shared preferences in onStop and read back on the
 * next launch, and the activity reports RESULT_CANCELED unless returnRecord sends a path back.
 */
package com.sollatra.voicerecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.views.RecordInfoDialog;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private List<Record> records;
    private ClusterManager<RecordClusterItem> clusterManager;
    private LatLng lastPosition;
    private RecordInfoDialog infoDialog;

    private String unknownLabel = "Unknown";

    /**
     * Adapts a Record to the clustering library. The position is fixed at construction, so
     * spreading creates new items rather than moving old ones, and the record reference is kept so
     * a tap still reaches the original recording.
     */
    public class RecordClusterItem implements ClusterItem {

        private final LatLng position;
        private final Record record;

        public RecordClusterItem(double lat, double lng, final Record record) {
            position = new LatLng(lat, lng);
            this.record = record;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return record.getFileName();
        }

        @Override
        public String getSnippet() {
            return record.getDateText();
        }
    }


    /**
     * Draws each single record with the app's marker icon and its file name as title, and colors
     * every cluster bubble with the primary color whatever its size.
     */
    public class ClusterRenderer extends DefaultClusterRenderer<RecordClusterItem> {


        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<RecordClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap because the
         * marker icon factory takes a bitmap. A fresh bitmap is built for every marker rendered.
         */
        public Bitmap drawableToBitmap (Context context, int resourceId) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),  Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        @Override
        protected void onBeforeClusterItemRendered(RecordClusterItem item, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MapsActivity.this, R.drawable.ic_map_marker)));
            markerOptions.title(item.getTitle());
        }

        @Override
        protected int getColor(int clusterSize) {
            return ContextCompat.getColor(MapsActivity.this, R.color.colorPrimary);
        }

    }

    /**
     * Moves a point a distance in meters along a bearing in radians measured from north, using the
     * spherical destination-point formula with an Earth radius of 6,378,100 m. For 16 m the
     * angular distance is about 2.5e-6 rad, so the offsets stay a few meters. Bearing 0 makes
     * sin(angle) zero, so only latitude changes and the point moves due north.
     */
    private LatLng offsetPosition(RecordClusterItem item, double angle, double distance) {
        // Calculate offset positions for clustered markers.
        double earthRadius = 6378100.0;
        //convert to radians
        double latitude = PI * (item.getPosition().latitude) / 180.;
        double longitude = PI * (item.getPosition().longitude) / 180.;
        //Calculate new offset coordinates
        double newlat = asin(sin(latitude) * cos(distance / earthRadius) + cos(latitude) * sin(distance / earthRadius) * cos(angle));
        double newlng = longitude + atan2(sin(angle) * sin(distance / earthRadius) * cos(latitude), cos(distance/earthRadius) - sin(latitude) * sin(newlat));

        //convert back to degrees
        return new LatLng(180.0 * newlat / PI, 180.0 * newlng / PI);
    }

    /**
     * Places the items of one spot evenly on a circle around it, at a radius of 4 m per item. For
     * 4 items, distance = 4 * 8 / 2 = 16 m and the step is 2π/4, so they land at bearings of 0,
     * 90, 180 and 270 degrees. A lone item is returned as is, so an isolated recording keeps its
     * exact spot.
     */
    private List<RecordClusterItem> spreadMarkers(List<RecordClusterItem> clusters) {
        double distance;

        if (clusters.size() == 1)
            return clusters;

        List<RecordClusterItem> newlist = new ArrayList<>();
        double startAngle = 0;
        distance = clusters.size() * 8. / 2.;
        double angle = 2 * PI /  clusters.size();

        for (int i = 0; i < clusters.size(); i++) {
            RecordClusterItem item = clusters.get(i);
            LatLng newPosition = offsetPosition(item, startAngle + (angle * i), distance);
            RecordClusterItem newClusterItem = new RecordClusterItem(newPosition.latitude, newPosition.longitude, item.record);
            newlist.add(newClusterItem);
        }

        return newlist;
    }

    /**
     * Builds one cluster item per located record, groups the items by position, and adds each
     * group's spread result to the cluster manager. It needs clusterManager to be set, which
     * onMapReady does first.
     */
    private void addRecordMarkers() {
        List<RecordClusterItem> items = new ArrayList<>();

        for( Record record : records) {

            if( record.hasLocation()) {
                items.add( new RecordClusterItem(record.location.latitude, record.location.longitude, record));
            }
        }

        // Only recordings made at the same place are spread around it.
        Map<LatLng, List<RecordClusterItem>> places = new LinkedHashMap<>();
        for (RecordClusterItem item : items) {
            // Groups key on LatLng equality, so even slightly different coordinates form separate
            // groups and are not spread. The LinkedHashMap keeps the groups in first-seen order.
            places.computeIfAbsent(item.getPosition(), position -> new ArrayList<>()).add(item);
        }
        for (List<RecordClusterItem> place : places.values()) {
            for( RecordClusterItem item : spreadMarkers( place)) {
                clusterManager.addItem(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyMapTheme(this);
        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Records must be loaded before loadLastPosition, which falls back to scanning them.
        records = RecordManager.getInstance(getApplicationContext()).getRecords();
        lastPosition = loadLastPosition();

        // This default means that leaving by Back or Up reports cancellation. Only returnRecord
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        mapFragment.getMapAsync(this);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, Utils.isDarkTheme(this)?R.raw.dark_map_style:R.raw.map_style));

        if( lastPosition != null) {
            // loadLastPosition returns (0,0) when nothing was saved and no recording has a
            // location. In that case the camera shows the world at zoom 2 instead of the
            // street-level zoom 13 used around a real position.
            boolean isZeroPosition = (lastPosition.latitude == 0.0 && lastPosition.longitude == 0.0);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, isZeroPosition ? 2f : 13));
            clusterManager = new ClusterManager<>(this, map);

            clusterManager.setRenderer(new ClusterRenderer(this, map, clusterManager));

            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<RecordClusterItem>() {
                @Override
                public boolean onClusterItemClick(RecordClusterItem item) {
                    // Opens a new dialog only when none is attached, so quick repeated taps don't
                    // stack dialogs.
                    if (infoDialog == null || infoDialog.isAdded() == false) {
                        infoDialog = new RecordInfoDialog();
                        infoDialog.setRecord(item.record);
                        infoDialog.show(getSupportFragmentManager(), infoDialog.getTag());
                    }
                    // Returning false leaves the click unconsumed, so the map's default marker
                    // behavior still runs after the dialog opens.
                    return false;
                }
            });
            // The cluster manager needs camera-idle events to recluster after zoom or pan, and
            // marker clicks to dispatch them to the item listener above.
            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);

            addRecordMarkers();
        } else
            map.moveCamera(CameraUpdateFactory.zoomTo(1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveCameraPosition();
    }

    /**
     * Returns the last saved camera position, or the location of the first
     * recording that has one when no position was saved.
     */
    public LatLng loadLastPosition() {

        SharedPreferences preferences = getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        float lat = preferences.getFloat("LAST_CURRENT_POSITION_LAT", 0);
        float lng = preferences.getFloat("LAST_CURRENT_POSITION_LNG", 0);
        LatLng lastKnownLocation = new LatLng(lat, lng);


        // Both coordinates at 0 count as nothing saved, because 0 is the default of both reads.
        // The first record with a location then becomes the start point; if none has one, the
        // result stays (0,0).
        if( lat == 0 && lng == 0) {
            for( Record record : records) {
                if( record.hasLocation()) {
                    lastKnownLocation = new LatLng(record.location.latitude, record.location.longitude);
                    break;
                }
            }
        }

        return lastKnownLocation;
    }

    /**
     * Sends the chosen recording's path back under "_path" with RESULT_OK and closes the map.
     */
    public void returnRecord(final Record record) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("_path", record.getPath());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * I save in the shared prefs the last camera position
     */
    public void saveCameraPosition() {

        // map stays null until onMapReady, so stopping before the map loads saves nothing.
        if( map != null && map.getCameraPosition() != null) {
            SharedPreferences.Editor editor = getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE).edit();
            // The coordinates are stored as floats, so the restored position can differ slightly
            // from the camera target.
            editor.putFloat("LAST_CURRENT_POSITION_LAT", (float) map.getCameraPosition().target.latitude);
            editor.putFloat("LAST_CURRENT_POSITION_LNG", (float) map.getCameraPosition().target.longitude);
            editor.apply();
        }
    }
}
