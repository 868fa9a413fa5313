/*
 * Drives the home-screen widgets with no activity open: Robolectric's ShadowAppWidgetManager
 * renders them and Mic stands in for the microphone. A click taps a widget view, takes the service
 * intent that tap started and hands it to a RecordService built by the test. The first click
 * creates that service and later clicks reuse it, so one instance sees the whole sequence. setUp
 * replaces the manager's internal service with a proxy so that updates sent to a provider reach
 * each of its widgets. Tests wait on drawables with Mic.waitFor, move time with Mic.pass, and read
 * timer and size text from the rendered views.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;
import android.widget.TextView;

import com.sollatra.voicerecorder.appwidget.WidgetControler;
import com.sollatra.voicerecorder.appwidget.WidgetSmallControler;
import com.sollatra.voicerecorder.service.RecordService;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets: start and stop, pause, live timer and size, with the app not open. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the first click builds the service.
     */
    private ShadowAppWidgetManager widgets;
    private ServiceController<RecordService> service;

    @Before
    public void setUp() {
        // Mic is installed before the settings are written and before any widget exists.
        Mic.install();
        // The size assertions below depend on this 16000 bit-rate setting. The file name asserted
        // in the first test depends on the format setting.
        Mic.settings().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "16000").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        // As on a home screen, an update shows the layout its RemoteViews name.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The host has no widget service for updates addressed to a provider: stand in for it by updating each of
        // the provider's widgets.
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    // Only provider-wide updates are handled; every other call on the service
                    // falls through to a default result.
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        // The provider and the views are the last two arguments, so they are read
                        // from the end of the array.
                        ComponentName provider = (ComponentName) args[args.length - 2];
                        manager.updateAppWidget(manager.getAppWidgetIds(provider), (RemoteViews) args[args.length - 1]);
                    }
                    // Returning null for a primitive return type would make the proxy call throw.
                    // So boolean calls get false, other non-void primitives get 0, and everything
                    // else gets null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                });
        // The proxy replaces the manager's own service, so updateAppWidget calls still go to the
        // shadow.
        ReflectionHelpers.setField(manager, "mService", service);
    }

    @Test
    public void largeWidgetStartsPausesShowsTimeAndStops() throws Exception {
        int id = widgets.createWidget(WidgetControler.class, R.layout.widget_layout);
        // The first tap starts a recording. Its stop drawable is the signal that the service has
        // updated the widget.
        click(id, R.id.record_bg);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.widget_stop_button);
        // After 1.3 seconds the timer reads whole seconds, so it shows "00:01".
        Mic.pass(1300);
        assertEquals("00:01", text(id, R.id.widget_timer));
        assertTrue(text(id, R.id.widget_size).startsWith("Record size:"));
        // The pause controls appear only while a recording is under way.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.pause_layout).getVisibility());

        // This tap does not pass through click(). Instead the test waits for the service it built
        // earlier to report that it is paused.
        widgets.getViewFor(id).findViewById(R.id.pause_button).performClick();
        Mic.waitFor(() -> service.get().isPaused());
        Mic.pass(100);
        // Another 100 ms passes while paused, but the timer stays at 00:01 and gains the "paused -
        // " prefix.
        assertEquals("paused - 00:01", text(id, R.id.widget_timer));
        assertEquals(R.drawable.widget_resume, icon(id, R.id.pause_view));

        // A second tap on the same button stops the recording and restores the record drawable.
        click(id, R.id.record_bg);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.action_record);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.pause_layout).getVisibility());
        // The first recording gets the "Recording #1" name and a .wav file in the external
        // Recordings folder.
        File file = new File(app.getExternalFilesDir("Recordings"), "Recording #1.wav");
        assertEquals("Recording #1", RecordingTest.row(file)[0]);
        // Stopping also ends the service on its own, not through the test.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void largeWidgetShowsTheSizeOfTheRecordingUnderWay() throws Exception {
        int id = widgets.createWidget(WidgetControler.class, R.layout.widget_layout);
        click(id, R.id.record_bg);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.widget_stop_button);
        // The first recording runs 3.3 seconds, so at about 32 kB a second its size is near 0.1
        // MB.
        Mic.pass(3300);
        click(id, R.id.record_bg);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.action_record);

        click(id, R.id.record_bg);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.widget_stop_button);
        Mic.pass(1100);
        // The second recording's own 16000 Hz samples, about 32 kB a second, not the first one's 0.1 MB.
        String size = text(id, R.id.widget_size);
        // Only digits and dots are kept from the text, so the number is read whatever label and
        // unit surround it.
        assertTrue(size, Double.parseDouble(size.replaceAll("[^0-9.]", "")) < 0.08);
        // The last tap stops the second recording; nothing about that stop is asserted.
        click(id, R.id.record_bg);
    }

    @Test
    public void smallWidgetTogglesAndKeepsItsOwnLayoutWhenPlacedDuringARecording() throws Exception {
        int id = widgets.createWidget(WidgetSmallControler.class, R.layout.widget_small);
        click(id, R.id.record_view);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.widget_stop_button);

        // A second small widget is placed while the first one is recording. It must start with the
        // stop drawable too.
        int second = widgets.createWidget(WidgetSmallControler.class, R.layout.widget_small);
        Mic.waitFor(() -> icon(second, R.id.record_view) == R.drawable.widget_stop_button);
        // The small layout has no timer view, so the new widget kept its own layout and did not
        // get the large one.
        assertNull(widgets.getViewFor(second).findViewById(R.id.widget_timer));

        // A tap on either small widget stops the same recording, so the first widget goes back to
        // record.
        click(second, R.id.record_view);
        Mic.waitFor(() -> icon(id, R.id.record_view) == R.drawable.action_record);
        // As asserted, state 0 is the service's state once the recording has stopped.
        assertEquals(0, service.get().getState());
    }

    @Test
    public void largeWidgetRecordsWithTheSmallOnePlacedAfterIt() throws Exception {
        int large = widgets.createWidget(WidgetControler.class, R.layout.widget_layout);
        // A small widget placed after the large one must not stop the large one from recording.
        widgets.createWidget(WidgetSmallControler.class, R.layout.widget_small);
        click(large, R.id.record_bg);
        Mic.waitFor(() -> icon(large, R.id.record_view) == R.drawable.widget_stop_button);
    }

    /** Taps a widget button; the system hands the service intent it sends to the (running) service. */
    private void click(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        // Each tap leaves one started-service intent, and getNextStartedService takes it off the
        // queue.
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            // The first intent creates the service with start id 1.
            service = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        } else {
            // Later intents go to that same instance with start id 2.
            service.withIntent(started).startCommand(0, 2);
        }
    }

    private String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private int icon(int widget, int view) {
        Drawable drawable = ((ImageView) widgets.getViewFor(widget).findViewById(view)).getDrawable();
        // A view with no drawable gives 0. Otherwise the result is the resource id the drawable
        // was made from, which the R.drawable comparisons use.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
