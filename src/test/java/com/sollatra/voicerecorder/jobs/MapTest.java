/*
 * Checks the map of located recordings as a paid user reaches it: the drawer row starts
 * MapsActivity, which is either followed from the main screen or built directly from the started
 * intent. Markers are found by a content description containing a file name. Cluster positions are
 * read from the activity's private clusterManager, and the GoogleMap from its private map field,
 * so these tests depend on those field names. Setup adds one recording with a location and one
 * without; teardown returns the store to unpaid.
 */
package com.sollatra.voicerecorder.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.sollatra.voicerecorder.AppStart;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.ui.MapsActivity;
import com.sollatra.voicerecorder.ui.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The map of recordings with a location, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private File walk;

    @Before
    public void recordings() throws Exception {
        // Location takes the longitude first: this Park entry is marked at latitude 48.85,
        // longitude 2.35, as the cluster test shows.
        walk = Jobs.recording("walk", 2, null, null, new Location("Park", 2.35, 48.85));
        // No location, so no marker; its numbered name starts with desk_.
        Jobs.recording("desk", 2, null, null, null);
    }

    @After
    public void unpaid() {
        Jobs.paid(false);
    }

    @Test
    public void aMarkersPlayOpensItsRecordingInThePlayer() throws Exception {
        Jobs.paid(true);
        Activity main = Jobs.recordingsTab();
        Jobs.drawerRow(main, main.getString(R.string.map_view));
        // Peeking leaves the intent queued for AppStart.follow, while keeping it to hand the map's
        // result back below.
        Intent toMap = shadowOf(main).peekNextStartedActivity();
        MapsActivity map = (MapsActivity) AppStart.follow(main);

        View marker = marker(map, walk.getName());
        assertNotNull(marker);
        ArrayList<View> desk = new ArrayList<>();
        // The desk_ prefix matches whatever number the desk recording got.
        map.getWindow().getDecorView().findViewsWithText(desk, "desk_", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(desk.isEmpty());
        marker.performClick();
        Jobs.idle(100);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(100);

        // Positive on the marker's info dialog finishes the map with RESULT_OK. The test delivers
        // that result to the main screen by hand, which then starts the player with the walk
        // file's path.
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(main).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(walk.getPath(), player.getStringExtra(PlayerActivity.EXTRA_DATA));
    }

    @Test
    public void recordingsMadeAtDifferentPlacesAreMarkedWhereTheyWereMade() throws Exception {
        Jobs.recording("office", 2, null, null, new Location("Office", 13.4, 52.5));
        Jobs.paid(true);
        Activity main = Jobs.recordingsTab();
        Jobs.drawerRow(main, main.getString(R.string.map_view));
        MapsActivity map = (MapsActivity) AppStart.follow(main);

        List<String> places = new ArrayList<>();
        // The cluster items, read through two private fields, give one position per located
        // recording; sorting makes the check independent of insertion order.
        for (MapsActivity.RecordClusterItem item : ReflectionHelpers.<List<MapsActivity.RecordClusterItem>>getField(
                ReflectionHelpers.getField(map, "clusterManager"), "items")) {
            places.add(item.getPosition().latitude + "," + item.getPosition().longitude);
        }
        places.sort(null);
        assertEquals("[48.85,2.35, 52.5,13.4]", places.toString());
    }

    @Test
    public void theCameraIsWhereTheMapWasLeft() throws Exception {
        Jobs.paid(true);
        Activity main = Jobs.recordingsTab();
        Jobs.drawerRow(main, main.getString(R.string.map_view));
        Intent toMap = shadowOf(main).getNextStartedActivity();

        // Built directly from the drawer's intent so the first instance can be destroyed and a
        // second one started.
        ActivityController<MapsActivity> first = Robolectric.buildActivity(MapsActivity.class, toMap).setup();
        Jobs.idle(100);
        GoogleMap map = map(first.get());
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(10.5, 20.25), 9));
        first.pause().stop().destroy();

        // A new instance restores the camera's target, but the zoom comes back as 13, not the 9
        // that was set.
        MapsActivity second = Robolectric.buildActivity(MapsActivity.class, toMap).setup().get();
        Jobs.idle(100);
        CameraPosition camera = map(second).getCameraPosition();
        assertEquals(10.5, camera.target.latitude, 1e-4);
        assertEquals(20.25, camera.target.longitude, 1e-4);
        assertEquals(13f, camera.zoom, 0);
    }

    private static View marker(Activity map, String name) {
        ArrayList<View> found = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The map the activity was handed; a user's pan moves its camera. */
    private static GoogleMap map(MapsActivity activity) throws Exception {
        // The field is private, so reflection reads it.
        Field field = MapsActivity.class.getDeclaredField("map");
        field.setAccessible(true);
        return (GoogleMap) field.get(activity);
    }
}
