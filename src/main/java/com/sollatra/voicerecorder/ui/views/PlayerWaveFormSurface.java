/*
 * Draws a scrollable, zoomable waveform timeline for an audio file onto a SurfaceView from its own
 * render thread. A WaveformLoader delivers amplitudes to onWaveformLoaded, applyZoom turns them
 * into scaledWaveform and derives pixelsPerSecond and samplesPerSecond, and drawWave renders bars,
 * time marks, bookmarks and a centred cursor from those values. While playing, the shown position
 * is extrapolated from an anchor time, offset and rate that syncPlayback maintains, so the render
 * thread can follow playback between updates. Drags seek through SeekListener and pinches change
 * zoom, and the redrawNeeded flag tells the render thread when a paused view needs a new frame.
 * setCallback has to run before touch input arrives, because the touch paths call seekListener
 * without a null check.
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

import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as SurfaceHolder.Callback so surface creation and destruction start and stop the render
 * thread, and as WaveformListener so loaded amplitudes arrive in onWaveformLoaded.
 */
public class PlayerWaveFormSurface extends SurfaceView implements SurfaceHolder.Callback, WaveformLoader.WaveformListener {

    private final int barCornerRadius;
    /**
     * At zoom 1 the view width spans 15 seconds; applyZoom uses this divisor when it computes the
     * zoom ceiling.
     */
    private final float initialZoomDivisor = 15f;
    /**
     * Candidate spacings in seconds between labelled major marks, in ascending order;
     * getTimeFrameIndex picks one to suit the visible span.
     */
    private final int[] timeFrameSeconds = new int[]{
        1, 5, 10, 30, 60, 300, 600, 1800, 3600
    };
    /**
     * Parallel to timeFrameSeconds: the number of minor steps per major interval at the same
     * index, e.g. 30 s with 3 divisions puts a tick every 10 s.
     */
    private final int[] tickDivisions = new int[]{
        1, 5, 10, 3, 6,
        5, 10, 3, 6
    };

    /**
     * Runs resetZoom off the calling thread when reloadWaveform is called.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private final float minZoom = 1.0f;
    /**
     * Bar heights are divided by this value; it is reset to 5.0 on reload and replaced by the
     * loader's value.
     */
    private double amplitudeScale = 5.0;
    private Bitmap thumbBitmap;
    private final int tickDot;
    private final WaveformLoader loader;
    private final int wavePadding;
    private final int visualPadding;
    private final int timeTextPosition;
    private final int timePadding;
    private final int tickHeight;
    /**
     * Any thread that changes visible state sets this; the render thread clears it before drawing,
     * so a change made during a frame still triggers the following frame.
     */
    private AtomicBoolean redrawNeeded = new AtomicBoolean(true);
    /**
     * Mirrors the time axis; toPixels then measures time from the end of the recording.
     */
    public boolean rightToLeft = false;
    private int backgroundColor;
    /**
     * Pixel radius within which a drag snaps onto a bookmark.
     */
    private final int snapDistance;

    private enum TouchMode {NONE, SCROLL, ZOOM}

    float samplesPerSecond;
    float durationSeconds = 46.7f;
    /**
     * Multiplier of the 15-second visible span, so zoom 2 shows 30 seconds across the width.
     */
    float zoom = 1.0f; // 2x = 2 * 15s
    float cornerRadius = Utils.dpToPx(16f);
    int viewWidth = 0, viewHeight = 0;
    /**
     * Zero until onSizeChanged runs; drawWave and toSeconds check for zero before using it.
     */
    double pixelsPerSecond;
    /**
     * rawWaveform holds the loader's amplitudes; scaledWaveform is the array drawBars indexes,
     * either the raw array or a resampled copy chosen by zoom.
     */
    float[] scaledWaveform = new float[0], rawWaveform = new float[0];
    Paint backgroundPaint = new Paint(), panelPaint = new Paint(), textPaint = new Paint(), cursorPaint = new Paint(),
            tickPaint = new Paint(), barPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG), tickDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            bookmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG), bitmapPaint = new Paint();

    private RenderThread renderThread;
    // Scrolling
    float downX, scrollStartOffset;
    /**
     * X of the cursor; the time at scrollOffset is always drawn under it.
     */
    private float centerX;
    /**
     * Pixel offset, in toPixels space, of the time under the cursor; setScrollOffset keeps it
     * within 0 and duration times pixelsPerSecond.
     */
    public float scrollOffset = 0f;
    private SeekListener seekListener;
    private ScaleGestureDetector scaleDetector;
    private TouchMode touchMode = TouchMode.NONE;
    RectF waveRect = new RectF();
    List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * drawFrame holds this for a whole frame and surfaceDestroyed takes it before interrupting, so
     * the interrupt waits until a frame in progress has been posted.
     */
    private final Object drawLock = new Object();
    /**
     * Anchor for currentPosition: wall-clock start, the playback offset at that moment, and the
     * rate applied to elapsed time.
     */
    long startTime = System.currentTimeMillis();
    int startOffsetMs = 0;
    float playbackRate = 1.0f; // e.g. 2.0x speed
    boolean playing = false;
    /**
     * Alternates on each applyZoom above zoom 1, so during a pinch resampling runs on every other
     * call unless zoom sits at its ceiling.
     */
    boolean toggleFlag = true;

    public PlayerWaveFormSurface(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // constants
        this.barCornerRadius = dpToPx(2f);
        this.wavePadding = dpToPx(42f);
        this.visualPadding = dpToPx(20f);
        this.timeTextPosition = dpToPx(32f);
        this.timePadding = dpToPx(24f);
        this.tickHeight = dpToPx(3f);
        this.tickDot = dpToPx(1.9f);
        this.snapDistance = dpToPx(5f);

        // The loader is created with this view as its listener before init configures paints and
        // surface callbacks.
        this.loader = WaveformLoader.create(this);

        init(context);

    }


    /**
     * Keeps the time under the cursor fixed across a zoom change: the time is read with the old
     * scale, then converted back to pixels with the new one.
     */
    private synchronized void applyZoom(float newZoom) {
        float scrollTime = toSeconds(scrollOffset);
        zoom = newZoom;
        // Ceiling: for a 46.7 s recording, max(1, 150/46.7) * 46.7 / 15 is about 150/15 = 10
        // before the int cast; for 600 s it is 600/15 = 40, which fits the whole recording on
        // screen.
        int maxZoom = (int) (Math.max(minZoom, 150f / durationSeconds) * durationSeconds / initialZoomDivisor);
        // The floor of 0.5 shows 7.5 seconds; the ceiling is applied last, so it wins if the two
        // conflict.
        zoom = Math.max(zoom, 0.5f);
        zoom = Math.min(zoom, maxZoom);

        pixelsPerSecond = (double) viewWidth / (zoom * 15f);

        // With a placeholder only the sample rate changes; drawBars then draws a flat line.
        if (loader.isPlaceholder()) {
            samplesPerSecond = 8f;
        } else {
            // Below zoom 1 the previous scaledWaveform and samplesPerSecond stay as they were.
            if (zoom >= 1) {
                if (zoom == 1) {
                    scaledWaveform = rawWaveform;
                } else {
                    if (toggleFlag || zoom == maxZoom) {
                        // Zoom 4 gives a step of 0.25 for the resampler.
                        float step = 1f / zoom;
                        scaledWaveform = loader.resample(rawWaveform, step);
                    }
                }
                toggleFlag = !toggleFlag;
                // Derived from the scaled length so drawBars maps indices to time; 0 becomes 8 so
                // that pixelsPerSecond / samplesPerSecond stays finite.
                samplesPerSecond = scaledWaveform.length / durationSeconds;
                if (samplesPerSecond == 0) {
                    samplesPerSecond = 8f;
                }
            }
        }

        setScrollOffset(toPixels(scrollTime));
    }


    /**
     * The bounds match in both directions because toPixels reverses in RTL: toPixels(0) there
     * equals toPixels(durationSeconds) in LTR.
     */
    private synchronized void setScrollOffset(float offset) {
        scrollOffset = offset;
        if (rightToLeft) {
            scrollOffset = Math.min(toPixels(0.0f), scrollOffset);
        } else {
            scrollOffset = Math.min(toPixels(durationSeconds), scrollOffset);
        }
        scrollOffset = Math.max(scrollOffset, 0);
    }


    /**
     * Snaps to the first bookmark, in list order, within snapDistance, then reports the clamped
     * position in milliseconds. With 40 px/s a bookmark at 10 s sits at 400 px, so a drag to 403
     * px lands on 400.
     */
    private void dragScrollTo(float newOffset) {
        float snapped = newOffset;
        for (Bookmark bookmark : bookmarks) {
            float blockPos = toPixels(bookmark.position);
            if (Math.abs(blockPos - newOffset) < snapDistance) {
                snapped = blockPos;
                break;
            }
        }
        setScrollOffset(snapped);
        int offset = (int) (toSeconds(scrollOffset) * 1000f);
        seekListener.onSeek(offset);
    }

    /**
     * Keeps the smallest interval strictly greater than visible seconds / 7 by scanning down from
     * the largest. 15 s visible gives 2.14, so 5 s is chosen; if even 3600 is not greater, index 5
     * (300 s) is used.
     */
    private int getTimeFrameIndex() {
        int visibleSecs = (int) (viewWidth / pixelsPerSecond);
        int minVisibleTimeLines = 7;
        float targetInterval = visibleSecs / (float) minVisibleTimeLines;

        int index = 5;
        for (int i = timeFrameSeconds.length - 1; i >= 0; i--) {
            if (timeFrameSeconds[i] > targetInterval) {
                index = i;
            } else {
                break;
            }
        }
        return index;
    }


    /**
     * Drawing order is panel, bars, time marks, bookmarks, cursor, so each layer covers the ones
     * before it.
     */
    private void drawWave(Canvas canvas) {
        // nothing to draw until the view has been sized
        if (pixelsPerSecond == 0) {
            return;
        }

        // While playing, the extrapolated position replaces scrollOffset each frame, clamped to 0
        // through durationSeconds.
        if (playing) {
            int position = currentPosition();
            scrollOffset = toPixels(Math.min(durationSeconds, Math.max(0f, (float) position / 1000f)));
        }

        float top = wavePadding;
        float bottom = viewHeight - visualPadding;
        float midY = (top + bottom) / 2f;
        float availHeight = bottom - top;

        // draw background
        canvas.drawRoundRect(0, 0, getWidth(), viewHeight, cornerRadius, cornerRadius, panelPaint);

        // Time at the edge where drawBars starts: the left edge in LTR, the right edge in RTL,
        // where bars advance leftward.
        float startTime;
        if (rightToLeft) {
            startTime = toSeconds(scrollOffset + (viewWidth - centerX));
        } else {
            startTime = toSeconds(scrollOffset - centerX);
        }

        drawBars(canvas, startTime, midY, availHeight / 2f);

        int timeIndex = getTimeFrameIndex();
        int interval = timeFrameSeconds[timeIndex];
        int tickCount = tickDivisions[timeIndex];
        // Integer division, e.g. 30 / 3 = 10 s between ticks; major marks are the multiples of
        // interval.
        int tickInterval = interval / tickCount;
        int n = 0;
        float timeX;
        // Steps from time 0 until a mark passes the far edge: the right edge in LTR, the left edge
        // in RTL.
        do {
            int time = n * tickInterval;
            boolean major = time % interval == 0;
            timeX = -scrollOffset + centerX + toPixels(time);
            drawTimeMark(canvas, time, timeX, major, timeIndex);
            n++;
        } while (rightToLeft? (timeX > 0) : (timeX <= getWidth()));


        for (Bookmark bookmark : bookmarks) {
            bookmark.drawBookmark(canvas, top, bottom);
        }


        // A dot at each end of the vertical cursor line.
        canvas.drawCircle(centerX, top - dpToPx(2), dpToPx(3.9f), cursorPaint);
        canvas.drawLine(centerX, top, centerX, bottom, cursorPaint);
        canvas.drawCircle(centerX, bottom + dpToPx(2), dpToPx(3.9f), cursorPaint);

    }

    /**
     * Skips negative times and any time equal to a bookmark position, so the bookmark marker is
     * not covered by a label or tick.
     */
    private void drawTimeMark(Canvas canvas, int time, float timeX, boolean major, int timeFrameIndex) {
        if (time < 0) {
            return;
        }

        for (Bookmark bookmark : bookmarks) {
            if (bookmark.position == time) {
                return;
            }
        }

        // Clamped so the largest interval compares with itself.
        int j = Math.min(timeFrameIndex + 1, timeFrameSeconds.length - 1);
        int majorInterval = timeFrameSeconds[timeFrameIndex];
        int nextMajor = timeFrameSeconds[j];
        int tickCount = tickDivisions[timeFrameIndex];
        int nextTickCount = tickDivisions[j];
        float fadeFactor = 1f;

        // Major labels that are not also multiples of the next larger interval fade out as the
        // view nears switching to that interval. At full view alpha and factor 1 the dot gets 160
        // and the text 222.
        if (major) {
            if (time % nextMajor != 0) {
                fadeFactor = fadeFactor(majorInterval);
            }
            int shadowAlpha = (int) (getAlpha() * ((int) (60f * fadeFactor) + 100));
            int textAlpha = (int) (getAlpha() * (fadeFactor * 222f));
            tickDotPaint.setAlpha(shadowAlpha);
            textPaint.setAlpha(textAlpha);
            canvas.drawText(formatTime(time), timeX, timePadding, textPaint);
            canvas.drawCircle(timeX, timeTextPosition, tickDot, tickDotPaint);
        } else {
            // Minor ticks fade when the next level uses fewer divisions; their alpha ignores the
            // view alpha.
            if (tickCount > nextTickCount) {
                fadeFactor = fadeFactor(majorInterval);
            }
            tickPaint.setAlpha((int) (100f * fadeFactor));
            canvas.drawLine(timeX, timeTextPosition - tickHeight, timeX, timeTextPosition + tickHeight, tickPaint);
        }
    }

    /**
     * The fractional part of the start index becomes a pixel offset, so bars move smoothly between
     * samples. Each sample gets a pixelsPerSample slot and the bar fills half of it: 40 px/s at 8
     * samples/s gives 5 px slots and 2.5 px bars.
     */
    private void drawBars(Canvas canvas, float startTime, float midY, float maxBarHeight) {
        float startIndexFloat = startTime * samplesPerSecond;
        int startIndex = (int) startIndexFloat;
        float pixelsPerSample = (float) (pixelsPerSecond / samplesPerSecond);
        float barWidth = 0.5f * pixelsPerSample;
        float startOffset = (startIndexFloat - startIndex) * pixelsPerSample;

        int i = 0;
        float x;
        do {
            if (rightToLeft) {
                x = viewWidth - ((i * pixelsPerSample) - startOffset);
            } else {
                x = (i * pixelsPerSample) - startOffset;
            }
            int index = startIndex + i;
            // Indices before the recording start are skipped, but x still advances for them.
            if (index < 0) {
                i++;
                continue;
            }

            // Replaces the data with one 0.05 sample and reads it for every slot, so the
            // placeholder draws as a flat strip across the view.
            if (loader.isPlaceholder()) {
                scaledWaveform = new float[1];
                scaledWaveform[0] = 0.05f;
                index = 0;
            }

            if (index >= scaledWaveform.length) {
                break;
            }

            float val = scaledWaveform[index];
            // The offset is subtracted and the result floored at 0.05, so quiet slots still show a
            // sliver; the height extends on both sides of midY.
            val = Math.max(0.05f, val - 30);
            float barHeight = (float) (val * maxBarHeight / amplitudeScale);

            canvas.drawRoundRect(x, midY - barHeight, x + (pixelsPerSample - barWidth), midY + barHeight, barCornerRadius, barCornerRadius, barPaint);
            i++;
        }
        while (rightToLeft ? (x > 0) : (x <= getWidth()));


    }


    /**
     * In RTL the offset is measured from the end: with 46.7 s at 40 px/s, time 0 maps to 1868 px
     * and 46.7 s to 0.
     */
    private float toPixels(float time) {
        if (rightToLeft) {
            return (float) (durationSeconds * pixelsPerSecond) - (float) (time * pixelsPerSecond);
        }
        return (float) (time * pixelsPerSecond);
    }


    /**
     * Inverse of toPixels; it returns 0 before the view has been sized.
     */
    private float toSeconds(float offsetInPixels) {
        if (pixelsPerSecond == 0.0) return 0;

        if (rightToLeft) {
            return (float) (((float) (durationSeconds * pixelsPerSecond) - offsetInPixels) / pixelsPerSecond);
        }
        return (float) ((offsetInPixels) / pixelsPerSecond);
    }


    /**
     * progress = (visible/7 − 0.8·interval) / (0.2·interval), floored at 0. For interval 5 and 33
     * s visible: (4.71 − 4) / 1 = 0.71, so the factor is 0.29. getTimeFrameIndex switches interval
     * once visible/7 reaches it, so for the selected interval the factor stays in (0, 1].
     */
    private float fadeFactor(int majorInterval) {
        int visibleSeconds = (int) (viewWidth / pixelsPerSecond);
        float visibleCount = visibleSeconds / 7f;
        float fadeStart = majorInterval * 0.8f;
        float fadeEnd = majorInterval;

        float range = fadeEnd - fadeStart;
        float progress = Math.max(0, (visibleCount - fadeStart) / range);

        return 1f - progress;
    }


    /**
     * Reads theme colours, scales the marker image to 12 dp, configures every paint and registers
     * the surface callbacks.
     */
    private void init(Context context) {
        boolean darkTheme = Utils.isDarkTheme(context);
        rightToLeft = Utils.isRtlLayout();
        int bgRessId = Utils.getThemeResourceId(context, android.R.attr.colorBackground);
        int accentColor = Utils.getThemeResourceId(context, com.sollatra.voicerecorder.R.attr.colorAccent);
        int primaryColor = Utils.getThemeResourceId(context, com.sollatra.voicerecorder.R.attr.colorPrimary);
        backgroundColor = ContextCompat.getColor(context, bgRessId);
        accentColor = ContextCompat.getColor(context, accentColor);
        primaryColor = ContextCompat.getColor(context, primaryColor);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), com.sollatra.voicerecorder.R.drawable.marker);
        thumbBitmap = Bitmap.createScaledBitmap(bitmap, Utils.dpToPx(12f), Utils.dpToPx(12f), true);

        textPaint.setColor(darkTheme ? Color.WHITE : Color.argb(255, 25, 25, 25));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textPaint.setTextSize(dpToPx(11));

        // Places the surface above the window; together with the transparent format set below,
        // uncovered pixels are not opaque.
        setZOrderOnTop(true);
        // backgrounds
        backgroundPaint.setColor(backgroundColor);
        panelPaint.setColor(Color.rgb(33, 35, 41));
        int opacity;
        // cursor and ticks
        cursorPaint.setColor(primaryColor);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStrokeWidth(dpToPx(1.5f));
        tickDotPaint.setStyle(Paint.Style.FILL);
        tickDotPaint.setColor(darkTheme ? Color.argb(200, 255, 255, 255) : Color.argb(160, 0, 0, 0));
        tickPaint.setColor(darkTheme ? Color.argb(160, 255, 255, 255) : Color.argb(140, 0, 0, 0));
        tickPaint.setStrokeWidth(dpToPx(1.2f));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // bars & accents
        opacity = darkTheme ? 202 : 99;
        barPaint.setColor(Color.rgb(opacity, opacity, opacity));
        accentPaint.setColor(accentColor);
        bookmarkPaint.setColor(accentColor);
        bookmarkPaint.setStyle(Paint.Style.FILL);
        // SRC_IN tints the marker bitmap's opaque pixels with the accent colour.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));

        // pinch zoom
        scaleDetector = new ScaleGestureDetector(getContext(), new ZoomListener());
        // With quick scale off, a double-tap-and-drag does not zoom.
        scaleDetector.setQuickScaleEnabled(false);


        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }


    /**
     * Re-anchors startTime only, so currentPosition then yields startOffsetMs plus time since this
     * call; drawWave reads it only while playing.
     */
    public void pausePlayback() {
        startTime = System.currentTimeMillis();
        playing = false;
    }


    /**
     * A rate change re-anchors at the reported offset. After that, the clock is re-anchored when
     * paused or when it drifts more than 30 ms: extrapolated 5040 against reported 5000
     * re-anchors, 5020 keeps the smoother clock.
     */
    public void syncPlayback(int offset, boolean isPlaying, float speed) {
        this.playing = isPlaying;
        redrawNeeded.set(true);
        if (playbackRate != speed) {
            startOffsetMs = offset;
            startTime = System.currentTimeMillis();
            playbackRate = speed;
        }
        long timerOffset = currentPosition();
        if (!isPlaying || Math.abs(timerOffset - offset) > 30) {
            startOffsetMs = offset;
            startTime = System.currentTimeMillis();
            // While paused drawWave does not follow the clock, so the scroll position is set here.
            if (!isPlaying) {
                scrollOffset = toPixels(Math.min(durationSeconds, Math.max(0f, (float) currentPosition() / 1000f)));
            }
        }
    }


    @Override
    public void onWaveformLoaded(float samplesPerSecond, double amplitudeScale, float[] amplitudes) {
        this.amplitudeScale = amplitudeScale;
        this.samplesPerSecond = samplesPerSecond;
        this.rawWaveform = amplitudes;
        toggleFlag = true;
        applyZoom(zoom);
    }

    /**
     * Clears both arrays and the scale, then resets zoom to 1 on the executor thread.
     */
    public void reloadWaveform() {
        rawWaveform = new float[0];
        scaledWaveform = new float[0];
        amplitudeScale = 5.0d;
        executor.submit(this::resetZoom);
    }

    /**
     * Milliseconds: offset 10000, rate 2 and 1500 ms elapsed give 13000.
     */
    private int currentPosition() {
        return startOffsetMs + (int) (playbackRate * (System.currentTimeMillis() - startTime));
    }

    /**
     * Uses system display metrics and truncates to int.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }


    private void resetZoom() {
        applyZoom(1.0f);
    }


    /**
     * Sets the zoom-1 scale of width / 15, then applyZoom recomputes it for the current zoom and
     * clamps the scroll.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        centerX = (float) width / 2f;
        pixelsPerSecond = (float) width / 15f;
        applyZoom(zoom);
        redrawNeeded.set(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch input is refused while playing.
        if (playing) {
            return false;
        }
        // A second pointer switches to zoom; the mode returns to NONE only on ACTION_UP, so a new
        // drag after a pinch waits until every finger lifts.
        if (event.getPointerCount() == 2) {
            // A scroll that a second finger turns into a zoom ends its seek here.
            if (touchMode == TouchMode.SCROLL) {
                seekListener.onSeekEnd((int) (toSeconds(scrollOffset) * 1000f));
            }
            touchMode = TouchMode.ZOOM;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchMode == TouchMode.NONE) {
                downX = event.getX();
                scrollStartOffset = scrollOffset;
                touchMode = TouchMode.SCROLL;
                // invoke the seek listener
                int offset = (int) (toSeconds(scrollOffset) * 1000f);
                seekListener.onSeekStart(offset);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchMode == TouchMode.SCROLL) {
                int offset = (int) (toSeconds(scrollOffset) * 1000f);
                seekListener.onSeekEnd(offset);
            }
            touchMode = TouchMode.NONE;
            invalidate();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchMode == TouchMode.SCROLL) {
                float deltaX = event.getX() - downX;
                // Moving the finger right by 100 px lowers the offset by 100 px from where the
                // drag began.
                float newOffset = scrollStartOffset - deltaX;
                dragScrollTo(newOffset);
            }
        }

        // zooming
        scaleDetector.onTouchEvent(event);
        redrawNeeded.set(true);
        return true;
    }


    /**
     * Asks the loader to stop and the render thread to exit after its current pass.
     */
    public void stopRendering() {
        loader.stop();
        if (renderThread != null) {
            renderThread.setRunning(false);
        }
    }

    /**
     * Replaces all bookmarks; toPixels and drawTimeMark use each pin time as seconds.
     */
    public void setBookmarks(List<Pin> pins) {
        bookmarks.clear();
        for (Pin pin : pins) {
            bookmarks.add(new Bookmark(pin.getTime()));
        }
        redrawNeeded.set(true);
    }

    public void setDurationSeconds(float durationSeconds) {
        if (this.durationSeconds == durationSeconds) return;
        redrawNeeded.set(true);
        this.durationSeconds = durationSeconds;
        // Derived from the scaled array that the bars index. 8 replaces 0, just as in applyZoom.
        samplesPerSecond = scaledWaveform.length / durationSeconds;
        loader.setDuration(durationSeconds);
        if (samplesPerSecond == 0) {
            samplesPerSecond = 8;
        }
        postInvalidate();
    }


    //
    // RenderThread
    //
    private class RenderThread extends Thread {

        /**
         * Checked once per pass of run; setRunning(false) ends the loop at the next check.
         */
        private boolean running = false;
        SurfaceHolder holder;

        public RenderThread(SurfaceHolder holder) {
            this.holder = holder;

        }

        /**
         * Holds drawLock for the whole frame and the view's monitor while drawing, so the
         * synchronized applyZoom and setScrollOffset cannot change the scale mid-frame. Paint
         * alphas follow the view alpha (0..1 to 0..255), and the wave is skipped when it is fully
         * transparent.
         */
        private void drawFrame() {
            synchronized (drawLock) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        int opacity = (int) (255f * getAlpha());
                        int bgOpacity = (int) (6f * getAlpha());
                        canvas.drawColor(backgroundColor);
                        synchronized (PlayerWaveFormSurface.this) {
                            if (opacity > 0) {
                                backgroundPaint.setAlpha(bgOpacity);
                                textPaint.setAlpha(opacity);
                                cursorPaint.setAlpha(opacity);
                                tickDotPaint.setAlpha(opacity);
                                tickPaint.setAlpha(opacity);
                                barPaint.setAlpha(opacity);
                                accentPaint.setAlpha(opacity);
                                bookmarkPaint.setAlpha(opacity);
                                bitmapPaint.setAlpha(opacity);
                                drawWave(canvas);
                            }
                        }
                    }
                } finally {
                    // Posts only while the surface is still valid.
                    if (canvas != null && holder.getSurface().isValid()) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }


        @Override
        public void run() {
            while (running) {
                try {
                    long start = System.currentTimeMillis();
                    // Draws on every pass while playing, otherwise only after a change.
                    boolean shouldDraw = playing || redrawNeeded.get();
                    if (shouldDraw) {
                        redrawNeeded.set(false);
                        drawFrame();
                    }
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    // Aims at about 17 ms per frame by subtracting draw time, polls every 60 ms
                    // when idle, and never sleeps under 3 ms: a 10 ms draw sleeps 7, a 20 ms draw
                    // sleeps 3.
                    long sleep = shouldDraw ? 17 - elapsed : 60;
                    Thread.sleep(Math.max(3, sleep));
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

    }


    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float spanX;
        float focusX;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom counts seconds on screen, so spreading the fingers (factor above 1) lowers it:
            // zoom 2 with factor 1.25 becomes 1.6.
            applyZoom(zoom / detector.getScaleFactor());
            redrawNeeded.set(true);
            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            spanX = detector.getCurrentSpanX();
            focusX = detector.getFocusX();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

    }




    //
    // SurfaceHolder.Callback methods
    //


    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // launch the render thread
        redrawNeeded.set(true);
        // A new thread each time, since a finished Thread cannot be started again.
        renderThread = new RenderThread(holder);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // no op
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // running is cleared before the interrupt, so a thread woken from sleep leaves its loop.
        if (renderThread != null) {
            renderThread.setRunning(false);
            synchronized (drawLock) {
                renderThread.interrupt();
            }
        }
    }

    //
    // Setter methods
    //

    public void loadAudio(String filePath, int durationMs) {
        loader.attach(this);
        // A decodable file always reloads. Otherwise loading starts only when no waveform is
        // present.
        if (loader.canDecode(filePath)) {
            reloadWaveform();
            loader.loadWithDuration(filePath, durationMs);
        } else {
            if (rawWaveform == null || rawWaveform.length == 0) {
                reloadWaveform();
                loader.loadFromPath(filePath);
            }
        }
    }


    /**
     * Required before touch input, because onTouchEvent calls the listener unguarded.
     */
    public void setCallback(SeekListener callback) {
        this.seekListener = callback;
    }

    //
    // Helper methods
    //
    private String formatTime(int seconds) {
        // Minutes do not roll into hours: 3725 s becomes "62:05".
        if (seconds < 0) {
            return "";
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }


    //
    // Listener interfaces
    //
    public interface SeekListener {
        /**
         * All offsets are milliseconds, from toSeconds(scrollOffset) × 1000. Start fires on touch
         * down, seek on each drag move, end on lift or when a pinch begins.
         */
        void onSeekStart(int offset);

        void onSeekEnd(int offset);

        void onSeek(int offset);
    }


    //
    // Inner classes
    //
    private class Bookmark {
        /**
         * Seconds, converted with toPixels like time marks.
         */
        public float position;

        public Bookmark(float position) {
            this.position = position;
        }

        /**
         * Draws a dot on the tick row and the 12 dp marker centred beneath it, offset by half its
         * width and 8 dp down.
         */
        public void drawBookmark(Canvas canvas, float yOffset, float yMax) {
            float offset = -scrollOffset + centerX + toPixels(position);
            canvas.drawCircle(offset, timeTextPosition, 1.0f * tickDot, bookmarkPaint);
            canvas.drawBitmap(thumbBitmap, offset - dpToPx(6f), timeTextPosition + dpToPx(8f), bitmapPaint);
        }
    }

}
