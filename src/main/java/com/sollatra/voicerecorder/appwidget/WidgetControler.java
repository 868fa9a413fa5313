/*
 * Drives the large home-screen widget. onUpdate draws the idle layout with its click targets and
 * broadcasts the widget ids to receivers registered at run time. The recording service then calls
 * onRecordingStateChanged or updateFromService, which redraw the record and pause icons, the
 * elapsed time and an estimated file size from the service's state. Static fields hold the last
 * recording flag, the one instance handed out by getInstance and a shared StorageMonitor, so size
 * estimates follow whichever file the service reported last.
 */
package com.sollatra.voicerecorder.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.core.StorageMonitor;
import com.sollatra.voicerecorder.service.RecordService;
import com.sollatra.voicerecorder.ui.MainActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WidgetControler extends AppWidgetProvider {
    private static boolean recording = false;
    private static WidgetControler instance;

    /**
     * Shared by all instances. updateFromService sets its file before each size query.
     */
    private static StorageMonitor sizeEstimator = new StorageMonitor();

    private String timeFormat = "%02d:%02d";

    /**
     * Draws the idle layout, where the icons keep the layout defaults and only the click intents
     * are bound.
     */
    private void updateViews(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindClickIntents(context, views, false);
        pushUpdate(context, appWidgetIds, views);
    }

    public synchronized static WidgetControler getInstance() {
        if (instance == null)
            instance = new WidgetControler();

        return instance;
    }

    private boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up the widgets placed for this provider class, and an empty array means there is
        // nothing to redraw.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        return ids.length > 0;
    }

    /**
     * Wires three targets: the record area sends the CLICK action with a start extra to
     * RecordService, the main area opens MainActivity, and the pause button sends a broadcast. The
     * fixed request codes 201 to 203 keep the three PendingIntents apart, and FLAG_CANCEL_CURRENT
     * replaces any earlier one with the same code.
     */
    private void bindClickIntents(Context context, RemoteViews views, boolean recording) {
        Intent intent = new Intent(context, MainActivity.class);
        Intent pause = new Intent("com.first75.voicerecorder2.PAUSE_RECORDING");
        ComponentName service = new ComponentName(context, RecordService.class);

        Intent click = new Intent("com.first75.voicerecorder2.CLICK");
        click.putExtra("com.first75.voicerecorder2.START_SERVICE", "com.first75.voicerecorder2.EXTRA_START");
        click.setComponent(service);

        PendingIntent intentClick = PendingIntent.getService(context, 201, click, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nav = PendingIntent.getActivity(context, 202, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pausebtn = PendingIntent.getBroadcast(context, 203, pause, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        views.setOnClickPendingIntent(R.id.pause_button, pausebtn);
        views.setOnClickPendingIntent(R.id.widget_main, nav);
        views.setOnClickPendingIntent(R.id.record_bg, intentClick);
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Instruct the widget manager to update the widget
        if (appWidgetIds != null) {
            // A null id array falls through to the branch below, which redraws every widget of
            // this provider.
            manager.updateAppWidget(appWidgetIds, views);
        } else {
            manager.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }

    public void onRecordingStateChanged(RecordService recordService, String filePath) {
        // Returns without building views when no large widget is placed.
        if (!hasWidgets(recordService))
            return;
        updateFromService(recordService, null);
    }

    public void updateFromService(RecordService recordService, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(recordService.getPackageName(), R.layout.widget_layout);
        boolean paused = recordService.isPaused();
        // The file path is taken from the service on each update, so a new recording's file
        // replaces the last one.
        sizeEstimator.setRecordingFile(recordService.getCurrentFilePath());

        // state 1 means a recording is in progress
        recording = (recordService.getState() == 1);

        if (recording)
            views.setImageViewResource(R.id.record_view, R.drawable.widget_stop_button);
        else
            views.setImageViewResource(R.id.record_view, R.drawable.action_record);

        if (paused) {
            views.setImageViewResource(R.id.pause_view, R.drawable.widget_resume);
        } else {
            views.setImageViewResource(R.id.pause_view, R.drawable.pause_button);
        }

        int time = recordService.getRecordingTime();
        // Seconds are split into mm:ss, so 125 s gives 02:05. Past 99 minutes the minutes field
        // simply grows wider.
        String minutes = String.format(timeFormat, time / 60, time % 60);
        // The estimator takes milliseconds, hence time * 1000L.
        double file_size = sizeEstimator.getFileSizeMb(time * 1000L);
        // The pattern keeps up to two decimals and adds a leading space: 1.5 becomes " 1.5", so
        // the label reads "Record size: 1.5 MB".
        NumberFormat df = new DecimalFormat(" #.##");

        views.setTextViewText(R.id.widget_timer, paused ? String.format("paused - %s", minutes) : minutes);
        views.setTextViewText(R.id.widget_size, "Record size:" + df.format(file_size) + " MB");
        // The pause row shows only while a recording runs and the service reports itself
        // available.
        views.setViewVisibility(R.id.pause_layout, (recording && recordService.isAvailable()) ? View.VISIBLE : View.GONE);

        bindClickIntents(recordService, views, recording);
        pushUpdate(recordService, appWidgetIds, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateViews(context, appWidgetIds);
        Intent intent = new Intent("com.first75.voicerecorder2.UPDATE_WIDGET");
        intent.putExtra("appWidgetIds", appWidgetIds);
        // Because of this flag, only receivers registered at run time get the widget ids, not
        // receivers declared in the manifest.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }
}
