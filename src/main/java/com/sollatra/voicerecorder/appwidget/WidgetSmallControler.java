/*
 * Drives the small widget, which has a single record button. onUpdate binds the button to send the
 * CLICK action to RecordService and broadcasts the widget ids to receivers registered at run time.
 * onRecordingStateChanged redraws the button as a stop or record image from the service's state.
 * getInstance hands out one shared instance, whose requestCode counter grows with every bind.
 */
package com.sollatra.voicerecorder.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.service.RecordService;

public class WidgetSmallControler extends AppWidgetProvider {
    private static boolean recording = false;
    private static WidgetSmallControler instance;

    /**
     * Incremented on each bind, so every PendingIntent gets a new code starting at 204, after the
     * large widget's 201 to 203. As an instance field, the count restarts for each new instance.
     */
    private int requestCode = 204;

    String timeFormat = "%02d:%02d";

    private void updateViews(Context context, int[] appWidgetIds) {
        // In the idle layout the button keeps the layout's default image until the service reports
        // a state.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        bindClickIntent(context, views, false);
        pushUpdate(context, appWidgetIds, views);
    }

    public synchronized static WidgetSmallControler getInstance() {
        if (instance == null)
            instance = new WidgetSmallControler();

        return instance;
    }

    private boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // An empty array means no small widget is placed.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        return ids.length > 0;
    }

    /**
     * Each call replaces the button's PendingIntent with a new one under the next request code.
     */
    private void bindClickIntent(Context context, RemoteViews views, boolean recording) {
        ComponentName service = new ComponentName(context, RecordService.class);
        Intent intent = new Intent("com.first75.voicerecorder2.CLICK");
        intent.setComponent(service);
        intent.putExtra("com.first75.voicerecorder2.START_SERVICE", "com.first75.voicerecorder2.EXTRA_START");
        PendingIntent pi = PendingIntent.getService(context, requestCode++, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.record_view, pi);
    }

    /**
     * Only the record or stop image changes, and the click intent is bound again on each update.
     */
    private void updateFromService(RecordService recordService, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(recordService.getPackageName(), R.layout.widget_small);

        // state 1 means a recording is in progress
        recording = (recordService.getState() == 1);

        if (recording)
            views.setImageViewResource(R.id.record_view, R.drawable.widget_stop_button);
        else
            views.setImageViewResource(R.id.record_view, R.drawable.action_record);

        bindClickIntent(recordService, views, recording);
        pushUpdate(recordService, appWidgetIds, views);
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Instruct the widget manager to update the widget
        if (appWidgetIds != null) {
            // When the id array is null, the branch below updates every widget of this provider
            // instead.
            manager.updateAppWidget(appWidgetIds, views);
        } else {
            manager.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }


    public void onRecordingStateChanged(RecordService recordService, String filePath) {
        // Returns without drawing anything when no small widget is placed.
        if (!hasWidgets(recordService))
            return;

        updateFromService(recordService, null);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateViews(context, appWidgetIds);
        Intent intent = new Intent("com.first75.voicerecorder2.UPDATE_WIDGET");
        intent.putExtra("appWidgetIds", appWidgetIds);
        // Only receivers registered at run time get these ids.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }
}
