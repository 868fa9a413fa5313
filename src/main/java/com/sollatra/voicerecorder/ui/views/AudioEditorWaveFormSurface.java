/*
 * Draws a scrollable, zoomable audio waveform on a SurfaceView, with a time ruler, bookmarks, two
 * selection handles and a playhead, and lets the user drag the view, pinch to zoom and move the
 * markers. Amplitude arrays arrive from the loader through onWaveformLoaded. applyZoom then
 * derives displaySamples and the pixel scale, and a background RenderThread repaints each time
 * requestRender raises the redraw flag. The UI thread and the render thread share the scroll, zoom
 * and sample fields, and applyZoom, setScroll and the drawing pass all synchronize on the view
 * instance. cropToRange and cutRange only replace the sample array and set dataChanged, so the new
 * data is shown after a later applyZoom, for example through setDurationSeconds.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioEditorWaveFormSurface extends SurfaceView implements SurfaceHolder.Callback, WaveformLoader.WaveformListener {

    /**
     * Horizontal scroll in pixels. The time shown at x = startOffset is scrollOffset /
     * pixelsPerSecond, and setScroll keeps the value between 0 and the end-of-content limit.
     */
    public float scrollOffset;
    public TimeMarker leftHandle;
    public TimeMarker rightHandle;
    public TimeMarker playhead;
    /**
     * At zoom 1 the view width spans this many seconds. pixelsPerSecond is viewWidth / (zoom *
     * 15), so a larger zoom shows more time.
     */
    private final float baseWindowSeconds = 15f;
    private final float minZoom = 1f;
    /**
     * Starts true so the first frame is drawn as soon as the render thread runs. It is also the
     * monitor the render thread waits on.
     */
    private final AtomicBoolean redrawRequested = new AtomicBoolean(true);
    /**
     * Length of the unedited recording, restored by resetToSource and used by zoomToFit, while
     * durationSeconds shrinks after crops and cuts.
     */
    float sourceDurationSeconds = 1.0f;
    float durationSeconds = 1;
    float zoom = 1f;
    int viewWidth = 0;
    int viewHeight = 0;
    private final WaveformLoader loader;
    private ScaleGestureDetector scaleDetector;
    /**
     * Left inset where time zero sits when scrollOffset is 0, set to a sixth of the width in
     * onSizeChanged.
     */
    private float startOffset = 0f;
    double pixelsPerSecond = 0;
    /**
     * Bars per second of displaySamples. 8 is the fallback used when there is no data, so the bar
     * width stays finite.
     */
    float samplesPerSecond = 0;
    /**
     * displaySamples is what drawBars paints, samples is the current edited data, and fullSamples
     * is the whole loaded waveform kept for resetToSource.
     */
    float[] displaySamples = new float[0];
    float[] samples = new float[0];
    float[] fullSamples = new float[0];
    /**
     * Amplitude that maps to half the drawing height; 5 is the value used while nothing is loaded.
     */
    double maxAmplitude = 5;
    RectF bounds = new RectF();
    List<Bookmark> bookmarks = new ArrayList<>();
    Paint basePaint = new Paint();
    Paint outsidePaint = new Paint();
    Paint selectionFillPaint = new Paint();
    Paint timeTextPaint = new Paint();
    Paint selectionTextPaint = new Paint();
    Paint markerPaint = new Paint();
    Paint handlePaint = new Paint();
    Paint tickCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tickPaint = new Paint();
    Paint waveInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint waveActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bookmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bookmarkIconPaint = new Paint();
    float touchStartScroll = 0;
    float touchStartX = 0;
    /**
     * Base point for extrapolating playback: position = playbackStartMillis + playbackRate *
     * wall-clock ms elapsed since playbackStartTime.
     */
    long playbackStartTime = System.currentTimeMillis();
    int playbackStartMillis = 0;
    float playbackRate = 1f;
    boolean isPlaying = false;
    /**
     * Flipped on each applyZoom call at zoom >= 1, so alternate zoom steps reuse the previously
     * resampled bars.
     */
    boolean resampleToggle = true;
    /**
     * Set when samples are replaced. It forces applyZoom to rebuild displaySamples and stops
     * setDurationSeconds from returning early.
     */
    boolean dataChanged = false;
    private int backgroundColor;
    private WaveFormCallback callback;
    private Bitmap bookmarkIcon;
    private final int barRadius = dpToPx(2f);
    private final int rulerHeight = dpToPx(28f);
    private final int rulerPadding = dpToPx(12f);
    private final int bookmarkCenterY = dpToPx(18f);
    private final int timeLabelY = dpToPx(10f);
    private final int tickHalfHeight = dpToPx(3f);
    private final int dotRadius = dpToPx(1.9f);
    /**
     * Distance in pixels within which a scroll position snaps to a bookmark.
     */
    private final int touchSlop = dpToPx(5f);
    /**
     * Major-tick spacings of the ruler in seconds. stepSubdivisions at the same index gives the
     * number of minor intervals per major step; for example, 30 s with 3 gives minor ticks every
     * 10 s.
     */
    private final int[] timeSteps = {1, 5, 10, 30, 60, 300, 600, 1800, 3600,};
    private final int[] stepSubdivisions = {1, 5, 10, 3, 6, 5, 10, 3, 6,};
    private RenderThread renderThread;
    /**
     * Held around each frame and around interrupting the render thread, so surfaceDestroyed never
     * interrupts it mid-frame.
     */
    private Object renderLock = new Object();
    List<Rect> gestureExclusionRects = new ArrayList<>();
    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Markers start at 0 ms. The playhead is built with selected set to true, which gives it the
     * marker paint and a time label that is always visible.
     */
    public AudioEditorWaveFormSurface(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loader = WaveformLoader.create(this);
        leftHandle = new TimeMarker();
        rightHandle = new TimeMarker();
        playhead = new TimeMarker(true);
        initPaints(context);
    }

    /**
     * Clamps zoom to [0.5, maxZoom], recomputes pixelsPerSecond and the displayed bars, then
     * shifts the scroll so the time under startOffset stays where it was.
     */
    private synchronized void applyZoom(float zoom) {
        // Fraction of the duration at the scroll point. It is used below to keep that same time
        // under startOffset after the scale changes.
        float playheadRatio = durationSeconds > 0 ? (pixelsToTime(scrollOffset) / durationSeconds) : 0f;
        double prevPixelsPerSecond = pixelsPerSecond;
        // At this zoom the window is 1.5 times the duration, so the whole recording fills the two
        // thirds of the width between the two startOffset insets. For example, 60 s gives maxZoom
        // 6 and a 90 s window.
        float maxZoom = Math.max(1f, durationSeconds * 1.5f / baseWindowSeconds);
        this.zoom = zoom;
        this.zoom = Math.max(this.zoom, 0.5f);
        this.zoom = Math.min(this.zoom, maxZoom);
        // For example, with a width of 1500 px, zoom 1 gives 100 px/s and zoom 2 gives 50 px/s.
        pixelsPerSecond = (double) viewWidth / (this.zoom * baseWindowSeconds);
        // While the loader reports a placeholder, this sets 8 bars per second and drawBars paints
        // a flat row.
        if (loader.isPlaceholder()) {
            samplesPerSecond = 8;
        } else {
            if (this.zoom >= 1f) {
                if (this.zoom == 1f) {
                    displaySamples = samples;
                } else {
                    // Resampling is only redone on every other zoom step unless the data changed or zoom is at its limit
                    if (dataChanged || resampleToggle || this.zoom == maxZoom) {
                        // A zoom of 2 asks the loader for samples at half density, so the bars
                        // keep a similar on-screen width.
                        float adjustedZoom = 1f / this.zoom;
                        displaySamples = loader.resample(samples, adjustedZoom);
                    }
                }
                resampleToggle = !resampleToggle;
                samplesPerSecond = displaySamples.length / durationSeconds;
                if (samplesPerSecond == 0) samplesPerSecond = 8;
            } else {
                // Below zoom 1 the raw samples are shown with wider bars, and samplesPerSecond is
                // not recomputed on this path.
                if (dataChanged) displaySamples = samples;
            }
        }
        dataChanged = false;
        // Example at 60 s: going from 100 to 50 px/s with a scroll of 3000 px (30 s, ratio 0.5)
        // gives a delta of -3000. The scroll moves by -1500 to 1500 px, which is again 30 s.
        float deltaPixels = (float) (durationSeconds * (pixelsPerSecond - prevPixelsPerSecond));
        setScroll(scrollOffset + (deltaPixels * playheadRatio));
    }

    private synchronized void setScroll(float scroll) {
        scrollOffset = scroll;
        // The upper limit lets the last instant land at width - startOffset. For short content
        // this limit goes negative, and the next line pins the scroll to 0.
        scrollOffset = Math.min(scrollOffset, timeToPixels(durationSeconds) - (viewWidth - (startOffset * 2f)));
        scrollOffset = Math.max(scrollOffset, 0);
    }

    /**
     * Used by drag scrolling. The first bookmark within touchSlop pixels wins.
     */
    private void scrollToPosition(float position) {
        // Snap to a bookmark when scrolling close to it
        for (Bookmark bookmark : bookmarks) {
            float bookmarkPixels = timeToPixels(bookmark.timeSeconds);
            if (Math.abs(bookmarkPixels - position) < touchSlop) {
                position = bookmarkPixels;
                break;
            }
        }
        setScroll(position);
    }

    /**
     * For example, 125 gives "02:05"; minutes are not wrapped into hours.
     */
    private String formatTime(int seconds) {
        if (seconds < 0) return "";
        int totalSeconds = seconds;
        int minutes = totalSeconds / 60;
        int remainingSeconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * For example, 83456 ms gives "01:23.45", dropping the last millisecond digit.
     */
    private String formatTimeMillis(int millis) {
        if (millis < 0) return "";
        int totalSeconds = millis / 1000;
        int remainderMillis = millis % 1000;
        int minutes = totalSeconds / 60;
        int remainingSeconds = totalSeconds % 60;
        int hundredths = remainderMillis / 10;
        return String.format("%02d:%02d.%02d", minutes, remainingSeconds, hundredths);
    }

    /**
     * Example: zoom 1 gives a 15 s window and a threshold of about 2.1, so 5 s (index 1) is
     * chosen. A 90 s window gives a threshold of about 12.9 and a 30 s step. If even the largest
     * step is below the threshold, the default index 5 stays.
     */
    private int getTimeFrameIndex() {
        int windowSeconds = (int) (viewWidth / pixelsPerSecond);
        float threshold = windowSeconds / 7f;
        int index = 5;
        // Smallest step that is still larger than a seventh of the visible window
        for (int i = timeSteps.length - 1; i >= 0; --i) {
            if (timeSteps[i] > threshold) index = i;
            else break;
        }
        return index;
    }

    /**
     * Paints the area outside the recording, the bars, the ruler, the selection fill, the
     * bookmarks and then the three markers, so the markers end up on top. Runs on the render
     * thread under the view's monitor.
     */
    private void drawContent(Canvas canvas) {
        if (pixelsPerSecond == 0) return;
        float drawTop = rulerHeight;
        float drawHeight = viewHeight - (drawTop + rulerPadding);
        float rectLeft = -scrollOffset + startOffset;
        float rectRight = (-scrollOffset + startOffset) + timeToPixels(durationSeconds);
        // The areas before time zero and after the end get the background color, which covers the
        // startOffset insets.
        if (rectLeft > 0) canvas.drawRect(0, drawTop, rectLeft, drawTop + drawHeight, outsidePaint);
        if (rectRight < viewWidth)
            canvas.drawRect(rectRight, drawTop, viewWidth, drawTop + drawHeight, outsidePaint);
        // Time at the left edge x = 0, which can be negative when scrolled near the start.
        float startTime = pixelsToTime(scrollOffset - startOffset);
        float startSeconds = (float) Math.floor(startTime);
        float centerY = drawTop + (drawHeight / 2f);
        drawBars(canvas, startTime, centerY, drawHeight / 2f);
        int frameIndex = getTimeFrameIndex();
        int stepSeconds = timeSteps[frameIndex];
        int subdivisionSeconds = stepSeconds / stepSubdivisions[frameIndex];
        int tick = 0;
        float tickPos;
        // Ticks are generated from time 0 onward until one passes the right edge, so ticks left of
        // the view are also visited.
        do {
            int currentTime = tick * subdivisionSeconds;
            boolean isMajorTick = currentTime % stepSeconds == 0;
            tickPos = -scrollOffset + startOffset + timeToPixels(currentTime);
            drawTick(canvas, currentTime, tickPos, isMajorTick, frameIndex);
            tick++;
        } while (tickPos <= getWidth());
        handlePaint.setStyle(Paint.Style.STROKE);
        float leftX = leftHandle.getPixelX();
        float rightX = rightHandle.getPixelX();
        float bottom = drawTop + drawHeight;
        canvas.drawRect(leftX, drawTop, rightX, bottom, selectionFillPaint);
        handlePaint.setStyle(Paint.Style.FILL);
        for (Bookmark bookmark : bookmarks)
            bookmark.drawBookmark(canvas, drawTop, drawTop + drawHeight);
        // While playing, the playhead position is extrapolated on each frame and clamped to the
        // recording.
        if (isPlaying)
            playhead.milliseconds = Math.min((int) (durationSeconds * 1000f), Math.max(0, getPlaybackPosition()));
        leftHandle.drawHandle(canvas, drawTop, drawTop + drawHeight);
        rightHandle.drawHandle(canvas, drawTop, drawTop + drawHeight);
        playhead.drawHandle(canvas, drawTop, drawTop + drawHeight);
    }

    /**
     * A tick falling exactly on a whole-second bookmark is skipped so the bookmark dot stands
     * alone. Major ticks get a label and a dot, and minor ticks get a short line.
     */
    private void drawTick(Canvas canvas, int timeSeconds, float x, boolean isMajor, int frameIndex) {
        if (timeSeconds < 0) return;
        for (Bookmark bookmark : bookmarks)
            if (bookmark.timeSeconds == timeSeconds) return;
        int maxFrameIndex = timeSteps.length - 1;
        int nextFrameIndex = Math.min(frameIndex + 1, maxFrameIndex);
        int stepSeconds = timeSteps[frameIndex];
        int nextStepSeconds = timeSteps[nextFrameIndex];
        int subdivisions = stepSubdivisions[frameIndex];
        int nextSubdivisions = stepSubdivisions[nextFrameIndex];
        float alpha = 1f;
        if (isMajor) {
            // Major ticks that are not multiples of the next coarser step fade as the threshold
            // nears this step. For example, with 5 s steps the 5 s and 15 s ticks fade, while 10 s
            // stays opaque.
            if (timeSeconds % nextStepSeconds != 0) alpha = getTickFade(stepSeconds);
            tickCirclePaint.setAlpha((int) (60 * alpha) + 100);
            timeTextPaint.setAlpha((int) (222 * alpha));
            canvas.drawText(formatTime(timeSeconds), x, timeLabelY, timeTextPaint);
            canvas.drawCircle(x, bookmarkCenterY, dotRadius, tickCirclePaint);
        } else {
            // Minor ticks fade only when the next frame has fewer subdivisions, such as 10 s steps
            // with 10 subdivisions moving to 30 s steps with 3.
            if (subdivisions > nextSubdivisions) alpha = getTickFade(stepSeconds);
            tickPaint.setAlpha((int) (100 * alpha));
            canvas.drawLine(x, bookmarkCenterY - tickHalfHeight, x, bookmarkCenterY + tickHalfHeight, tickPaint);
        }
    }

    /**
     * Bars start at the sample under x = 0. They are spaced barWidth apart, drawn half that wide,
     * and shifted left by the fractional part of the starting sample so they scroll smoothly. For
     * example, 8 samples/s at 100 px/s gives 12.5 px spacing and 6.25 px bars. Bars whose x lies
     * between the two handles use the active paint.
     */
    private void drawBars(Canvas canvas, float startTime, float centerY, float maxHeight) {
        float samplePos = startTime * samplesPerSecond;
        int baseIndex = (int) samplePos;
        float barWidth = (float) (pixelsPerSecond / (double) samplesPerSecond);
        float halfWidth = barWidth * 0.5f;
        float fraction = (float) (samplePos - (float) baseIndex);
        float xOffset = fraction * barWidth;
        float leftBound = leftHandle.getPixelX();
        float rightBound = rightHandle.getPixelX();
        int sampleIndex = 0;
        float x;
        do {
            x = (sampleIndex * barWidth) - xOffset;
            int index = baseIndex + sampleIndex;
            boolean isSelected = x >= leftBound && x <= rightBound;
            if (index >= 0) {
                if (loader.isPlaceholder()) {
                    // In placeholder mode every bar reads the same single small value, which gives
                    // a flat row.
                    displaySamples = new float[1];
                    displaySamples[0] = 0.05f;
                    index = 0;
                }
                if (index >= displaySamples.length) break;
                float amplitude = Math.max(0.05f, displaySamples[index] - 30f);
                // The height is scaled so that maxAmplitude reaches maxHeight above and below
                // centerY, and the lower bound keeps a visible stub.
                float barHeight = (float) (amplitude * maxHeight / maxAmplitude);
                canvas.drawRoundRect(x, centerY - barHeight, x + (barWidth - halfWidth), centerY + barHeight, barRadius, barRadius, isSelected ? waveActivePaint : waveInactivePaint);
            }
            sampleIndex++;
        } while (x <= getWidth());
    }

    /**
     * Returns 1 until the threshold passes 80% of the step, then falls linearly toward 0 as the
     * threshold nears the step. For example, step 5 with a 31 s window gives a threshold of 4.43,
     * a fade of (4.43 - 4) / 1 = 0.43 and an alpha of 0.57.
     */
    private float getTickFade(int stepSeconds) {
        int windowSeconds = (int) (viewWidth / pixelsPerSecond);
        float threshold = windowSeconds / 7f;
        float fadeStart = stepSeconds * 0.8f;
        float relLength = stepSeconds - fadeStart;
        float fade = Math.max(0, threshold - fadeStart) / relLength;
        return 1f - fade;
    }

    /**
     * Both paths clear the current waveform first, and the loader's canDecode decides whether the
     * known duration is passed along.
     */
    public void loadAudio(String filePath, int durationMs) {
        if (loader.canDecode(filePath)) {
            clearAudio();
            loader.loadWithDuration(filePath, durationMs);
        } else {
            clearAudio();
            loader.loadFromPath(filePath);
        }
    }

    /**
     * Also makes the surface translucent and on top, registers this view for surface callbacks and
     * sets up pinch detection with quick scale disabled. Color alphas use the top ARGB byte; for
     * example, the primary RGB ORed with 0x32000000 gives the unselected bars.
     */
    private void initPaints(Context context) {
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        backgroundColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, android.R.attr.colorBackground));
        bookmarkIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circle), Utils.dpToPx(12f), Utils.dpToPx(12f), true);
        timeTextPaint.setColor(Color.WHITE);
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        timeTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        timeTextPaint.setTextSize(dpToPx(11f));
        int dangerColor = Color.argb(255, 232, 59, 63);
        selectionTextPaint.setColor(dangerColor);
        selectionTextPaint.setAntiAlias(true);
        selectionTextPaint.setTextAlign(Paint.Align.CENTER);
        selectionTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        selectionTextPaint.setTextSize(dpToPx(11f));
        outsidePaint.setColor(backgroundColor);
        markerPaint.setColor(Color.rgb(222, 59, 63));
        markerPaint.setAntiAlias(true);
        markerPaint.setStrokeWidth(dpToPx(1.5f));
        tickCirclePaint.setStyle(Paint.Style.FILL);
        tickCirclePaint.setColor(Color.argb(200, 255, 255, 255));
        tickPaint.setColor(Color.argb(160, 255, 255, 255));
        tickPaint.setStrokeWidth(dpToPx(1.2f));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int primaryColorInt = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorPrimary));
        int primaryRgb = primaryColorInt & 0xFFFFFF;
        int onSurfaceVariantColorInt = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant));
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(dpToPx(2.1f));
        handlePaint.setColor(onSurfaceVariantColorInt);
        selectionFillPaint.setStyle(Paint.Style.FILL);
        selectionFillPaint.setAntiAlias(true);
        selectionFillPaint.setColor(primaryRgb | 0x14000000);
        waveActivePaint.setColor(primaryColorInt);
        waveInactivePaint.setColor(0x32000000 | primaryRgb);
        accentPaint.setColor(Color.rgb(41, 121, 255));
        bookmarkPaint.setColor(primaryColorInt);
        bookmarkPaint.setStyle(Paint.Style.FILL);
        bookmarkIconPaint.setColorFilter(new PorterDuffColorFilter(primaryColorInt, PorterDuff.Mode.SRC_IN));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        scaleDetector.setQuickScaleEnabled(false);
        getHolder().addCallback(this);
    }

    /**
     * The flag is set before notifying, so the render thread sees it when it wakes or at its next
     * check. Repeated calls before it runs merge into one frame.
     */
    public void requestRender() {
        redrawRequested.set(true);
        synchronized (redrawRequested) {
            redrawRequested.notify();
        }
    }

    /**
     * The extrapolated position is kept unless it differs from the reported one by more than 30
     * ms, which avoids jitter from coarse player updates. A rate change rebases first so
     * extrapolation uses the new speed from now on. For example, with 10000 ms reported and 10020
     * ms extrapolated, the base is kept.
     */
    public void setPlaybackState(int positionMillis, boolean isPlaying, float rate) {
        this.isPlaying = isPlaying;
        if (playbackRate != rate) {
            playbackStartMillis = positionMillis;
            playbackStartTime = System.currentTimeMillis();
            playbackRate = rate;
        }
        long position = getPlaybackPosition();
        // Resynchronize the extrapolated position when it drifts or playback stops
        if (!isPlaying || Math.abs(position - positionMillis) > 30) {
            playbackStartMillis = positionMillis;
            playbackStartTime = System.currentTimeMillis();
            if (!isPlaying)
                playhead.milliseconds = Math.min((int) (durationSeconds * 1000f), Math.max(0, getPlaybackPosition()));
        }
        requestRender();
    }

    /**
     * Does not call applyZoom itself; dataChanged makes the next applyZoom, for example through
     * setDurationSeconds, rebuild displaySamples.
     */
    public void resetToSource() {
        samples = fullSamples;
        durationSeconds = sourceDurationSeconds;
        dataChanged = true;
        requestRender();
    }

    /**
     * For example, a 60 s source gives zoom 6 and a 90 s window, so the whole recording fits
     * between the insets.
     */
    public void zoomToFit() {
        applyZoom(Math.max(1f, (1.5f * sourceDurationSeconds / baseWindowSeconds)));
        requestRender();
    }

    /**
     * samples and fullSamples reference the same array. Edits replace samples with new arrays, so
     * fullSamples keeps the loaded data.
     */
    @Override
    public void onWaveformLoaded(float samplesPerSecond, double maxAmplitude, float[] samples) {
        this.maxAmplitude = maxAmplitude;
        this.samplesPerSecond = samplesPerSecond;
        this.samples = samples;
        this.fullSamples = samples;
        // New data, so applyZoom rebuilds displaySamples at any zoom.
        dataChanged = true;
        applyZoom(zoom);
        callback.onWaveformUpdated();
        requestRender();
    }

    /**
     * Resets to zoom 1 so a new recording starts at the base window.
     */
    public void clearAudio() {
        samples = new float[0];
        fullSamples = new float[0];
        displaySamples = new float[0];
        maxAmplitude = 5;
        applyZoom(1f);
        requestRender();
    }

    /**
     * Excludes the whole view from system edge gestures so horizontal drags near the screen edges
     * reach onTouchEvent.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        gestureExclusionRects.clear();
        gestureExclusionRects.add(new Rect(0, 0, getWidth(), getHeight()));
        ViewCompat.setSystemGestureExclusionRects(this, gestureExclusionRects);
    }

    /**
     * applyZoom depends on viewWidth, so it is rerun here to rescale pixelsPerSecond and clamp the
     * scroll.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        startOffset = width / 6f;
        pixelsPerSecond = width / baseWindowSeconds;
        applyZoom(zoom);
        requestRender();
    }

    /**
     * A second pointer switches to ZOOM until ACTION_UP. A down on a marker enters SELECTION, and
     * later moves drag the pressed marker and return before the scale detector. Otherwise a down
     * starts SCROLL, where dragging right moves toward earlier times.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2) touchMode = TouchMode.ZOOM;
        // hitTest sets pressed as a side effect. The || chain stops at the first hit in the order
        // playhead, left, right, and the playhead can only be grabbed while stopped.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchMode != TouchMode.ZOOM && ((!isPlaying && playhead.hitTest(event.getX(), event.getY())) || leftHandle.hitTest(event.getX(), event.getY()) || rightHandle.hitTest(event.getX(), event.getY()))) {
            touchMode = TouchMode.SELECTION;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && touchMode == TouchMode.SELECTION) {
            if (playhead.pressed) {
                // Touch x becomes time as (scrollOffset - startOffset + x) / pixelsPerSecond. The
                // playhead is clamped to [0, duration], the left handle only at 0 and the right
                // handle only at the duration.
                playhead.milliseconds = (int) (Math.max(0, Math.min(durationSeconds, pixelsToTime((scrollOffset - startOffset) + event.getX())) * 1000f));
                callback.onPlayheadMoved(playhead.milliseconds);
            } else if (leftHandle.pressed) {
                leftHandle.milliseconds = (int) (Math.max(0, (pixelsToTime((scrollOffset - startOffset) + event.getX()) * 1000f)));
                callback.onHandleMoved(true);
            } else if (rightHandle.pressed) {
                rightHandle.milliseconds = (int) (Math.min(durationSeconds, pixelsToTime((scrollOffset - startOffset) + event.getX())) * 1000f);
                callback.onHandleMoved(false);
            }
            requestRender();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchMode == TouchMode.NONE) {
            touchStartX = event.getX();
            touchStartScroll = scrollOffset;
            touchMode = TouchMode.SCROLL;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Releasing clears all pressed flags so no marker stays grabbed.
            rightHandle.pressed = leftHandle.pressed = playhead.pressed = false;
            touchMode = TouchMode.NONE;
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && touchMode == TouchMode.SCROLL) {
            float deltaX = event.getX() - touchStartX;
            scrollToPosition(touchStartScroll - deltaX);
        }
        scaleDetector.onTouchEvent(event);
        requestRender();
        return true;
    }

    /**
     * Keeps the samples between the two times and shortens durationSeconds to match. For example,
     * 1000 samples over 10 s cropped to 2000–5000 ms keeps indices 200–499, which is 300 samples,
     * and the duration becomes 10 - (10000 - 5000 + 2000) / 1000 = 3 s.
     */
    public void cropToRange(int startMillis, int endMillis) {
        float duration = durationSeconds;
        int startSample = (int) ((double) samples.length * (startMillis / (duration * 1000f)));
        int endSample = (int) ((double) samples.length * (endMillis / (duration * 1000f)));
        int newLength = endSample - startSample;
        float[] newSamples = new float[newLength];
        for (int i = startSample; i < endSample; i++) newSamples[i - startSample] = samples[i];
        this.samples = newSamples;
        dataChanged = true;
        float remaining = ((durationSeconds * 1000f) - endMillis) + startMillis;
        durationSeconds = (float) (durationSeconds - remaining / 1000.0);
    }

    /**
     * Removes the samples between the two times and joins the rest. For example, cutting 2000–5000
     * ms from 1000 samples over 10 s removes 300 samples; index 200 of the result reads old index
     * 500, and the duration becomes 7 s.
     */
    public void cutRange(int startMillis, int endMillis) {
        float duration = durationSeconds;
        int startSample = (int) ((double) samples.length * (startMillis / (duration * 1000f)));
        int endSample = (int) ((double) samples.length * (endMillis / (duration * 1000f)));
        int cutLength = endSample - startSample;
        int newLength = samples.length - cutLength;
        float[] newSamples = new float[newLength];
        for (int i = 0; i < newSamples.length; i++)
            newSamples[i] = (i < startSample) ? samples[i] : samples[i + cutLength];
        this.samples = newSamples;
        dataChanged = true;
        durationSeconds = (float) (durationSeconds - (endMillis - startMillis) / 1000.0);
    }

    /**
     * Bookmark times arrive in milliseconds and are stored as seconds.
     */
    public void setBookmarks(ArrayList<Integer> bookmarks) {
        this.bookmarks.clear();
        for (int bookmark : bookmarks)
            this.bookmarks.add(new Bookmark((float) bookmark / 1000f));
        requestRender();
    }

    /**
     * Returns early only when neither the duration nor the data changed. Otherwise it puts the
     * playhead and left handle at 0 and the right handle at the end, so the selection covers the
     * whole recording, then rescales through applyZoom.
     */
    public void setDurationSeconds(float seconds) {
        if (durationSeconds == seconds && !dataChanged) return;
        durationSeconds = seconds;
        // For example, 600 samples over 75 s gives 8 per second. With no samples the result is 0,
        // which is replaced by 8 below.
        samplesPerSecond = samples.length / durationSeconds;
        loader.setDuration(seconds);
        playhead.milliseconds = 0;
        leftHandle.milliseconds = 0;
        rightHandle.milliseconds = (int) (durationSeconds * 1000f);
        if (samplesPerSecond == 0) samplesPerSecond = 8;
        applyZoom(zoom);
        requestRender();
    }

    public void setSourceDurationSeconds(float sourceDurationSeconds) {
        this.sourceDurationSeconds = sourceDurationSeconds;
        requestRender();
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    public void stopLoading() {
        loader.stop();
    }

    /**
     * A new render thread is started for each surface, and the pending redraw flag makes it draw
     * right away.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        requestRender();
        renderThread = new RenderThread(holder);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Clearing the flag and notifying wakes a waiting thread, which then skips drawing and leaves
     * the loop. The interrupt is sent while holding renderLock, so it cannot land during a frame;
     * a sleeping thread gets an InterruptedException, which run catches.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.setRunning(false);
            redrawRequested.set(false);
            synchronized (redrawRequested) {
                redrawRequested.notify();
            }
            synchronized (renderLock) {
                renderThread.interrupt();
            }
        }
    }

    /**
     * For example, a base of 5000 ms at rate 1.5 with 2000 ms elapsed gives 8000 ms.
     */
    private int getPlaybackPosition() {
        return playbackStartMillis + ((int) (playbackRate * (System.currentTimeMillis() - playbackStartTime)));
    }

    /**
     * Uses the system display metrics rather than the view's context.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    private float timeToPixels(float seconds) {
        return (float) (seconds * pixelsPerSecond);
    }

    private float pixelsToTime(float pixels) {
        if (pixelsPerSecond == 0) return 0;
        return (float) (pixels / pixelsPerSecond);
    }

    public void setCallback(WaveFormCallback callback) {
        this.callback = callback;
    }

    private enum TouchMode {
        NONE, SCROLL, ZOOM, SELECTION
    }

    public interface WaveFormCallback {
        void onPlayheadMoved(int newPositionMillis);
        void onHandleMoved(boolean isLeftHandle);
        void onWaveformUpdated();
    }

    /**
     * Stores its time in milliseconds and derives its x from the current scroll and scale on each
     * call, so scrolling and zooming move it without updates.
     */
    public class TimeMarker {
        final float touchRadius = dpToPx(28f);
        public boolean selected;
        public boolean enabled = true;
        public int milliseconds;
        public boolean pressed = false;
        private float halfWidth = dpToPx(4f);
        private float top;
        private float bottom;

        public TimeMarker() {
        }

        public TimeMarker(boolean selected) {
            this.selected = selected;
        }

        /**
         * For example, startOffset 250, scroll 1000 and 12.5 s at 100 px/s give 250 - 1000 + 1250
         * = 500.
         */
        public float getPixelX() {
            float xBase = -scrollOffset + startOffset;
            float secondsOffset = milliseconds / 1000f;
            float pixelOffset = timeToPixels(secondsOffset);
            return xBase + pixelOffset;
        }

        /**
         * Draws a line with a dot at each end. The time label is always shown for the playhead,
         * and for the other markers only while they are dragged.
         */
        public void drawHandle(Canvas canvas, float top, float bottom) {
            this.top = top;
            this.bottom = bottom;
            float x = getPixelX();
            float circleRadius = dpToPx(5f);
            float circleOffset = dpToPx(2.5f);
            canvas.drawCircle(x, top - circleOffset, circleRadius, selected ? markerPaint : handlePaint);
            canvas.drawLine(x, top, x, bottom, selected ? markerPaint : handlePaint);
            canvas.drawCircle(x, bottom + circleOffset, circleRadius, selected ? markerPaint : handlePaint);
            float labelSpacing = dpToPx(20f);
            if (selected) canvas.drawText(formatTimeMillis(milliseconds), x, bottom + labelSpacing, selectionTextPaint);
            else if (pressed) canvas.drawText(formatTimeMillis(milliseconds), x, bottom + labelSpacing, selectionTextPaint);
        }

        /**
         * Only horizontal distance counts, within 28 dp, so a marker can be grabbed at any height.
         */
        public boolean hitTest(float touchX, float touchY) {
            return pressed = Math.abs(getPixelX() - touchX) < touchRadius;
        }
    }

    /**
     * Drawn as a dot in the ruler row with the tinted icon below it.
     */
    private class Bookmark {
        public float timeSeconds;

        public Bookmark(float timeSeconds) {
            this.timeSeconds = timeSeconds;
        }

        public void drawBookmark(Canvas canvas, float top, float bottom) {
            float x = -scrollOffset + startOffset + timeToPixels(timeSeconds);
            canvas.drawCircle(x, bookmarkCenterY, (dotRadius * 1f), bookmarkPaint);
            canvas.drawBitmap(bookmarkIcon, x - dpToPx(6f), bookmarkCenterY + dpToPx(8f), bookmarkIconPaint);
        }
    }

    private class RenderThread extends Thread {
        SurfaceHolder holder;
        private boolean running = false;

        public RenderThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        /**
         * Drawing runs under the view's monitor, so it never sees a half-finished applyZoom or
         * setScroll. If no canvas can be locked the frame is dropped, and the canvas is posted
         * only while the surface is still valid.
         */
        private void renderFrame() {
            synchronized (renderLock) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas == null) return;
                    canvas.drawColor(backgroundColor);
                    synchronized (AudioEditorWaveFormSurface.this) {
                        AudioEditorWaveFormSurface.this.drawContent(canvas);
                    }
                } finally {
                    if (canvas != null && holder.getSurface().isValid()) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        /**
         * Waits until a redraw is requested, draws one frame, then sleeps for whatever remains of
         * 35 ms since the previous wake. After a long idle, elapsed exceeds 35 and there is no
         * sleep. Exceptions, including the interrupt from surfaceDestroyed, are printed, and the
         * loop then re-checks running.
         */
        @Override
        public void run() {
            long lastFrameTime = 0;
            while (running) {
                try {
                    synchronized (redrawRequested) {
                        if (!redrawRequested.get()) redrawRequested.wait();
                    }
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    if (redrawRequested.get()) {
                        redrawRequested.set(false);
                        renderFrame();
                        // Limit redraws to roughly one every 35 ms
                        long sleepTime = 35 - elapsed;
                        if (sleepTime > 0) Thread.sleep(sleepTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float startSpan;
        float startFocusX;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startSpan = detector.getCurrentSpanX();
            startFocusX = detector.getFocusX();
            return true;
        }

        /**
         * Zoom is divided by the scale factor, so spreading the fingers (factor above 1) lowers
         * zoom and shows less time. For example, zoom 2 with factor 1.25 becomes 1.6, a 24 s
         * window.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyZoom(AudioEditorWaveFormSurface.this.zoom / detector.getScaleFactor());
            AudioEditorWaveFormSurface.this.requestRender();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
