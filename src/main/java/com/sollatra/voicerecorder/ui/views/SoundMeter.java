/*
 * Draws a live, scrolling level meter for a Recorder, with pin markers laid over it. onDraw both
 * renders and drives sampling: on every second frame it reads the recorder's amplitude, converts
 * it to decibels and passes it to addLevel. addLevel writes one vertical segment per column into
 * points, which holds four floats per column (x1, y1, x2, y2). Once the cursor reaches the last
 * column, each new level shifts all columns and pins one column left. While the recorder is in
 * state 1 and not paused, onDraw reschedules itself at roughly 17 ms intervals. onSizeChanged must
 * run before any level is stored, because points stays null until then.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sollatra.voicerecorder.Recorder;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.ui.drawing.PinRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoundMeter extends View {

    private float[] points;
    private Paint linePaint;
    private PinRenderer pinRenderer;

    private int columnCount;
    private int topOffset;
    private int height;
    private float spacing;

    List<Pin> pins = new ArrayList<>();

    private int cursor = 0;
    private float halfSpacing = 0;
    int pinCount = 0;
    private Recorder recorder;
    private long refreshDelay = 1;

    boolean wrapped = false;
    boolean phase = false;
    float smoothedLevel = 40;

    boolean sampleTick = false;
    private boolean darkTheme;

    public SoundMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinRenderer = new PinRenderer(context);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        SharedPreferences prefs = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("DARK_THEME", false);

        if(darkTheme) {
            linePaint.setColor(Color.rgb(162, 165, 171));
        } else {
            linePaint.setColor(Color.rgb(87, 83, 80));
        }
    }

    private void addLevel(float level){
        if(points == null) return;

        if(!phase){
            level = (level * 2 + smoothedLevel) / 3;
        } else {
            smoothedLevel = level;
        }

        // Maps the level to a bar height, capped at 70% of the view and centred vertically; for
        // example, 83 dB in a 100 px view gives c = 41/83 ≈ 0.494 and h ≈ 48.9, so the bar runs
        // from about 25.5 to 74.5.
        float c = Math.max(level - 42, 0.6f) / 83;
        float h = Math.min(height * 0.7f, c * (height - 1));
        float v1 = (height - h) / 2;
        float v2 = v1 + h;

        // The first arrival at the last column only sets wrapped; shifting starts with the next
        // level, so that column is filled before anything scrolls.
        if(cursor >= columnCount - 1){
            if(wrapped){
                shiftWaveform();
            } else {
                wrapped = true;
            }
        }

        if(cursor > 0){
            // Averages the bar with the previous column's endpoints, but only when both of them
            // are positive.
            if(points[(cursor - 1) * 4 + 3] > 0 && points[(cursor - 1) * 4 + 1] > 0){
                v1 = (v1 + points[(cursor - 1) * 4 + 1]) / 2;
                v2 = (v2 + points[(cursor - 1) * 4 + 3]) / 2;
            }
        }

        // every other column is left empty
        if(phase){
            v1 = 0;
            v2 = 0;
        }
        // Toggling here makes the next call smooth against the raw level that the blank column
        // just stored in smoothedLevel.
        phase = !phase;
        points[cursor * 4 + 1] = v1;
        points[cursor * 4 + 3] = v2;

        if(cursor < columnCount - 1){
            cursor++;
        }
    }

    private void shiftWaveform(){
        // Odd indexes hold the y values, so this copies each column's y1 and y2 from the column to
        // its right while the x values stay fixed. The last column keeps its values until addLevel
        // overwrites it.
        for(int i = 1; i < points.length - 4; i += 2){
            points[i] = points[i + 4];
        }

        Iterator<Pin> iterator = pins.iterator();
        while(iterator.hasNext()){
            Pin pin = iterator.next();
            // Pins move left by one column width, and any pin that passes the left edge is
            // dropped.
            pin.index -=  spacing;
            if(pin.index < 0){
                iterator.remove();
            }
        }
    }

    public void reset(){
        cursor = 0;
        wrapped = false;
        pinCount = 0;
        // Rebuilds the columns with their x positions only; the zero y values keep every column
        // from being drawn.
        points = new float[4 * columnCount];
        for(int i = 0; i < columnCount; i++){
            points[i * 4] = spacing * i;
            points[i * 4] = spacing * i;
            points[i * 4 + 2] = spacing * i;
        }
        pins.clear();
        invalidate();
    }

    public void addPin(){
        // Places the pin two columns behind the cursor, or one column later if that column is
        // blank; for example, cursor 10 with column 8 blank and spacing 3 gives x = topOffset +
        // 27.
        int index = cursor - 2;
        if(index >= 0 && points[index * 4 + 1] == 0){
            index++;
        }
        pins.add(new Pin(topOffset + (int)(index * spacing), 0));
        pinCount++;
    }

    public void loadPins(List<Integer> data, int position){
        pinCount = data.size();
        pins = new ArrayList<>();
        // Only coordinates greater than this offset are kept. For example, position 2 with 100
        // columns gives offset -34, so coordinate 10 lands at 44 columns from topOffset.
        int offset = position * 33 - columnCount;
        for(Integer coordinate: data){
            if(coordinate > offset) {
                int x = topOffset + (int) ((coordinate - offset) * spacing);
                pins.add(new Pin(x, coordinate));
            }
        }
        // Moves the cursor to the last column, so the next levels scroll the waveform instead of
        // filling it from the left.
        cursor = columnCount - 1;
    }

    long lastFrameTime = 0;

    @Override
    public void onDraw(Canvas canvas) {
        if(lastFrameTime == 0){
            lastFrameTime = System.currentTimeMillis();
        }

        // On frames that will add a level, a full meter is drawn half a column to the left, which
        // splits each one-column scroll into two half steps.
        canvas.translate(sampleTick && cursor >= columnCount - 1 ? -halfSpacing : 0, 0);

        for(int i = 0; i < pins.size(); i++) {
            int x = pins.get(i).index - topOffset;
            pinRenderer.drawPin(canvas, x, false);
        }

        if(points != null) {
            for(int i = 0; i < points.length; i += 4) {
                if(i + 3 < points.length && points[i + 1] != 0) {
                    // alpha is the distance, in columns, from the cursor; the eight columns
                    // nearest to it are drawn shortened around their centre.
                    int alpha = (cursor * 4 - i) / 4;
                    if(alpha > 7) {
                        canvas.drawLine(points[i], points[i + 1], points[i + 2], points[i + 3], linePaint);
                    } else {
                        // The scale is sqrt(alpha / 6.5), or 0.2 at the cursor; for example, alpha
                        // 3 draws the bar at about 68% of its length.
                        float f = alpha == 0 ? 0.2f : (float) Math.pow(alpha / 6.5f, 0.5);
                        float l = (points[i + 3]-points[i + 1]);
                        float l1 = l / 2 + points[i + 1];
                        float l2 = l*f/2;
                        canvas.drawLine(points[i], l1 - l2, points[i + 2], l1 + l2, linePaint);
                    }
                }
            }
        }

        if(sampleTick) {
            try {
                sampleTick = false;
                // Recorder errors here are printed and the frame continues, so the redraw
                // scheduling below still runs.
                int amplitude = recorder.getAmplitude();
                if(amplitude >= 0){
                    float db = (float) (20 * Math.log10(amplitude));
                    addLevel(db);
                }
            } catch(Exception err) {
                err.printStackTrace();
            }
        } else {
            sampleTick = true;
        }

        int actualDiff = (int)(System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        try {
            if(recorder != null) {
                if(recorder.getState() == 1 && !recorder.isPaused()) {
                    // The delay adapts toward 17 ms frames; for example, with a delay of 10 and a
                    // measured gap of 25 ms the next delay is 10 + 17 - 25 = 2, and it never drops
                    // below 1.
                    refreshDelay = Math.max(1, refreshDelay + 17 - actualDiff);
                    postInvalidateDelayed(refreshDelay);
                }
            }
        } catch(Exception err) {
            // skip
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        height = h;
        // Bar spacing is the rounded screen density times 3; for example, density 2.75 gives 9 px.
        // The stroke width set below equals this spacing.
        spacing = Math.round(getResources().getDisplayMetrics().density) * 3f;
        // For example, a width of 1080 with spacing 9 gives 121 columns, one more than fits, so
        // the right edge is always covered.
        int w_ = (int)(Math.floor(w / spacing) + 1);
        columnCount = w_;
        halfSpacing = spacing/2;

        pinRenderer.setHeight(height);
        topOffset = height / 6;

        // Resizing discards the recorded levels, and the cursor stays within the new columns.
        points = new float[4 * columnCount];
        cursor = Math.min(cursor, columnCount - 1);
        linePaint.setStrokeWidth(spacing);
        for(int i = 0; i < columnCount; i++){
            points[i * 4] = spacing * i;
            points[i * 4 + 2] = spacing * i;
        }
    }

    public void setRecorder(Recorder recorder){
        this.recorder = recorder;
        invalidate();
    }

}
