/*
 * Draws a scrollable, pinch-zoomable timeline of an audio file: a time ruler whose tick spacing
 * adapts to the zoom, a track bar, a shaded range between two draggable handles, a draggable
 * playhead and bookmark markers. The shared state is zoom and scrollOffset. msToPixel turns times
 * into pixels relative to time 0, each marker adds scrollOffset, and xToTime maps a screen x back
 * to milliseconds. onTouchEvent picks a TouchMode per gesture and either drags a handle (notifying
 * the listener), scrolls, flings or zooms. The owner supplies the length through setDuration and
 * positions through setCurrentPosition and setBookmarks.
 */
package com.sollatra.voicerecorder.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AudioEditorWaveformView extends View {

    /**
     * NONE is the state between gestures. SCROLL starts when a finger lands off the handles,
     * SELECTION when one lands on a handle, and ZOOM as soon as a second pointer appears. Only
     * ACTION_UP returns the view to NONE.
     */
    private enum TouchMode { NONE, SCROLL, ZOOM, SELECTION }

    // Colors
    Paint timeTextPaint = new Paint();
    Paint playheadTextPaint = new Paint();
    Paint handleTextPaint = new Paint();
    Paint selectionPaint = new Paint();
    Paint handlePaint = new Paint();
    Paint fillPaint = new Paint();
    Paint bookmarkPaint = new Paint();
    Paint trackPaint = new Paint();
    Paint playheadPaint = new Paint();
    Paint tickDotPaint = new Paint();
    Paint tickLinePaint = new Paint();

    // Variables
    List<Bookmark> bookmarks = new ArrayList<>();

    // Helpers
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    // Tick intervals per time frame
    final int[] majorTickSeconds = { 1, 5, 10, 30, 60, 5*60, 10*60, 30*60, 60*60 }; // 1s, 5s, 10s, 30s, 1m, 5m, 10m, 30m, 1h
    /**
     * The major interval divided by this count is the minor tick spacing: index 3 gives 30 / 3 =
     * 10 s, and index 5 gives 300 / 5 = 60 s.
     */
    final int[] minorTickCounts =  { 1, 5,  10, 3,  6,  5,   10,   3,    6      }; // divides each major tick

    public static int dpToPx(float dp) {
        // Uses the system display metrics rather than the view's context, and truncates toward
        // zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public class Bookmark {
        public int positionMs;
        private float topInset = dpToPx(3);
        public Bookmark(int positionMs) {
            this.positionMs = positionMs;
        }
        public void draw(Canvas canvas, float trackTop, float trackBottom) {
            float posX = getPixelX();
            // The dot sits half of topInset above the track's top edge, and the line spans the
            // full track height.
            canvas.drawCircle(posX, trackTop - topInset / 2f, dpToPx(2.9f), bookmarkPaint);
            canvas.drawLine(posX, trackTop, posX, trackBottom, bookmarkPaint);
        }

        public float getPixelX() {
            // Milliseconds are divided by 1000 because msToPixel takes seconds.
            return scrollOffset + msToPixel(positionMs / 1000.f);
        }
    }

    public class SelectionHandle {
        public boolean visible;
        public int positionMs;

        public boolean isPlayhead = false;

        final float touchRadius = dpToPx(28);   // invisible hit area around line
        public boolean touched = false;
        /**
         * Recorded on each draw for hitTest, so hit areas follow the track as laid out in the last
         * frame.
         */
        private float top;
        private float bottom;
        private float knobGap = dpToPx(4);

        public SelectionHandle() {}
        public SelectionHandle(boolean isPlayhead) {
            this.isPlayhead = isPlayhead;
        }

        public void draw(Canvas canvas, float trackTop, float trackBottom) {
            top = trackTop;
            bottom = trackBottom;

            float posX = getPixelX();

            canvas.drawCircle(posX, trackTop - knobGap / 2f, dpToPx(3.9f), isPlayhead ? playheadPaint : handlePaint);
            canvas.drawLine(posX, trackTop, posX, trackBottom, isPlayhead ? playheadPaint : handlePaint);
            canvas.drawCircle(posX, trackBottom + knobGap / 2f, dpToPx(3.9f), isPlayhead ? playheadPaint : handlePaint);
            
            // The playhead always labels its time, while a range handle shows its label only while
            // it is being dragged.
            if (isPlayhead) {
                canvas.drawText(formatPrecise(positionMs), posX, trackBottom + dpToPx(20), playheadTextPaint);
            } else if (touched) {
                canvas.drawText(formatPrecise(positionMs), posX, trackBottom + dpToPx(20), handleTextPaint);
            }
        }

        public float getPixelX() {
            return scrollOffset + msToPixel(positionMs / 1000.f);
        }

        /**
         * A hit is within 28 dp horizontally of the line, and vertically between top - 28 dp and
         * bottom + 28 dp. top and bottom come from the last draw, and both are 0 before the first
         * one. touched is overwritten as a side effect.
         */
        public boolean hitTest(float x, float y) {
            float posX = getPixelX();
            float topY = dpToPx(44);
            float btmY = topY + dpToPx(56);
            touched = Math.abs(posX - x) < touchRadius
                    && top - y < touchRadius
                    && y - touchRadius < bottom;
            return touched;
        }
    }

    private TouchMode mode = TouchMode.NONE;

    public interface WaveformListener {
        void onPlayheadMoved(int positionMs);
        void onRangeHandleMoved(boolean isStart);
    }

    /**
     * onTouchEvent calls this with no null check during a handle drag, so it must be set before
     * the user can touch a handle.
     */
    private WaveformListener listener = null;

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * The divisor in msToPixel, xToTime and getTimeFrame.
     */
    public int durationMs = 0; // total file duration in ms
    float zoom = 1;
    /**
     * The pixel x of time 0; a positive value shifts the track right.
     */
    public float scrollOffset = 0;
    float minZoom = 0.5f, maxZoom = 10f;
    /**
     * Limits how much blank space scrolling can show past either end, and sets minZoom.
     */
    final int sidePadding = dpToPx(56f);
    final int bottomPadding = dpToPx(18f);

    private void drawTick(Canvas canvas, float posX, int timeSeconds, boolean isMajor, int timeFrame) {
        int timeMs = timeSeconds * 1000;
        if(timeMs > durationMs) {
            return;
        }

        // For example, 60000 ms at zoom 1 gives 60 / 7 ≈ 8.57 s.
        float currentZoom = (int)(durationMs / zoom) / 1000f / 7f; // seconds per seventh of the visible width

        int nextFrame = Math.min(timeFrame + 1, majorTickSeconds.length - 1);
        int major     = majorTickSeconds[timeFrame];
        int nextMajor = majorTickSeconds[nextFrame];
        int minor     = minorTickCounts[timeFrame];
        int nextMinor = minorTickCounts[nextFrame];
        float height = dpToPx(24);

        float alpha = 1;
        if(isMajor) {
            float start = major * 0.80f;
            // Majors that are also majors of the next coarser frame stay opaque, and the others
            // fade as the span nears the major interval. With a 10 s major and a 9 s span, start
            // is 8, so alpha = 1 - (9 - 8) / 2 = 0.5. A span below start leaves alpha at 1.
            if(timeSeconds % (nextMajor) != 0) {
                // fade out when zooming out, fade in when zooming in
                alpha = 1 - Math.max(0, (currentZoom - start) / (major - start));
            }

            tickDotPaint.setStyle(Paint.Style.FILL);
            tickLinePaint.setStrokeWidth(2.9f);
            // As alpha goes from 0 to 1, the dot alpha runs from 100 to 160 and the label alpha
            // from 0 to 222.
            tickDotPaint.setAlpha((int)(alpha * 60) + 100);
            timeTextPaint.setAlpha((int)(alpha * 222));

            canvas.drawCircle(posX, height, dpToPx(1.9f), tickDotPaint);
            canvas.drawText(formatClock(timeSeconds, major), posX, dpToPx(12), timeTextPaint);
        } else {
            float innerAlpha = 1;
            // Minor ticks fade only when the next frame has fewer divisions, as from frame 2 (10
            // per major) to frame 3 (3 per major).
            if(minor > nextMinor) {
                float start = major * 0.80f;
                innerAlpha = 1 - Math.max(0, (currentZoom - start) / (major - start));
            }
            tickLinePaint.setAlpha((int)(innerAlpha * 100));
            canvas.drawLine(posX, height - dpToPx(3), posX, height + dpToPx(3), tickLinePaint);
        }
    }

    /**
     * Takes seconds despite its name and computes width × zoom × seconds × 1000 / durationMs,
     * truncated. For a 1000 px view at zoom 1 and 60000 ms, 30 s maps to 500 px. Callers add
     * scrollOffset to place the result on screen.
     */
    private int msToPixel(double seconds) {
        int pixel = (int)(getWidth() * zoom * seconds * 1000 / durationMs);
        return pixel;
    }

    private int getTimeFrame() {
        float timeSpan = (int)(durationMs / zoom) / 1000f / 7f;
        int timeFrameIdx = 5;

        // walk down from the largest interval while it still exceeds the span
        for (int i = majorTickSeconds.length - 1; i >= 0 && majorTickSeconds[i] > timeSpan; i--) {
            timeFrameIdx = i;
        }

        return timeFrameIdx;
    }

    public void initialize() {
        if(isInEditMode()) {
            // Sample data gives the layout editor preview something to draw.
            durationMs = 1000;
            bookmarks.add(new Bookmark(500));
            startHandle.positionMs = 0;
            endHandle.positionMs = 600;
        }
        boolean nightMode = Utils.isDarkTheme(getContext());

        // Track and tick marks
        trackPaint.setColor(nightMode ? Color.argb(5, 255, 255, 255) : Color.argb(10, 0, 0, 0));
        tickDotPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setColor(nightMode ? Color.WHITE : Color.argb(230, 0, 0, 0));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        timeTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        timeTextPaint.setTextSize(dpToPx(12));

        playheadTextPaint.setColor(Color.argb(255, 232, 59, 63));
        playheadTextPaint.setAntiAlias(true);
        playheadTextPaint.setTextAlign(Paint.Align.CENTER);
        // The preview skips the font resource and keeps the default typeface.
        if(!isInEditMode()) {
            playheadTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.sans_semi_bold));
        }
        playheadTextPaint.setTextSize(dpToPx(11));

        handleTextPaint.setColor(Color.argb(200, 68, 138, 255));
        handleTextPaint.setAntiAlias(true);
        handleTextPaint.setTextAlign(Paint.Align.CENTER);
        if(!isInEditMode()) {
            handleTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.sans_semi_bold));
        }
        handleTextPaint.setTextSize(dpToPx(11));

        playheadPaint.setColor(Color.rgb(232, 59, 63));    // #E83B3F
        playheadPaint.setAntiAlias(true);
        playheadPaint.setStrokeWidth(dpToPx(2.1f));

        bookmarkPaint.setColor(Color.rgb(0, 191, 165));    // #00BFA5
        bookmarkPaint.setAntiAlias(true);
        bookmarkPaint.setStrokeWidth(dpToPx(1.6f));

        tickDotPaint.setColor(nightMode ? Color.argb(220, 255, 255, 255) : Color.argb(180, 0, 0, 0));
        tickDotPaint.setStrokeWidth(dpToPx(2.0f));
        tickDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        tickLinePaint.setColor(nightMode ? Color.argb(160, 255, 255, 255) : Color.argb(140, 0, 0, 0));
        tickLinePaint.setStrokeWidth(dpToPx(2.0f));
        tickLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(dpToPx(2.1f));
        handlePaint.setColor(Color.argb(255, 68, 138, 255));    // #448AFF

        // Selection area
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setColor(Color.argb(nightMode ? 50 : 80, 68, 138, 255));    // #448AFF

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.rgb(68, 138, 255));    // #448AFF
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setPathEffect(new CornerPathEffect(dpToPx(1)));
        fillPaint.setAntiAlias(true);
        // Zoom
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Quick scale (double-tap then drag) is turned off so that only a two-finger pinch zooms;
        // the setter exists from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scaleDetector.setQuickScaleEnabled(false);
        }
        gestureDetector = new GestureDetector(getContext(), flingListener);
        startHandle.visible = false;
        // Both handles start at 0 until setDuration moves the end handle to the full length.
        startHandle.positionMs = 0;
        endHandle.positionMs = 0;
    }
    
    public AudioEditorWaveformView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void zoomBy(float factor, int anchorScreenX) {
        // applyZoom clamps the product and keeps the time under the anchor in place.
        applyZoom(zoom * factor, anchorScreenX);
    }

    /**
     * The distance from the track start to pixelX, as a fraction of the zoomed width, capped at 1.
     * For a 1000 px view at zoom 2 with scrollOffset -500, pixel 250 gives 750 / 2000 = 0.375,
     * which is 22500 ms of a 60000 ms file. With a positive offset, points left of the track start
     * map to 0.
     */
    private int xToTime(int pixelX) {
        float timePortion = 0f;
        if(scrollOffset <= 0) {
            float leftTime = Math.abs(scrollOffset - pixelX);
            timePortion = Math.min(1, leftTime / (getWidth() * zoom));
        } else {
            float rightTime = Math.max(0, pixelX - scrollOffset);
            timePortion = Math.min(1, rightTime / (getWidth() * zoom));
        }
        return (int)(durationMs * timePortion);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int trackHeight = getHeight();
        int timeFrame   = getTimeFrame();
        int major       = majorTickSeconds[timeFrame];
        int minor       = major / minorTickCounts[timeFrame];
        // Rounds the time at the left edge down to a multiple of major, so labels land on round
        // times: 23.4 s with 10 s majors starts at 20 s.
        int firstTick   = (int)(Math.floor((xToTime(0) / 1000f) / major)) * major;

        float posX = 0, head = scrollOffset;
        int tickCounter = 0;
        // drawTick is called at least once and the loop runs until a tick passes the right edge.
        // Ticks beyond durationMs are skipped inside drawTick but still advance the loop.
        do {
            int timeSeconds = firstTick + tickCounter * minor;
            boolean isMajor = timeSeconds % major == 0;
            posX = head + msToPixel(timeSeconds);
            drawTick(canvas, posX, timeSeconds, isMajor, timeFrame);
            tickCounter++;
        } while(posX <= getWidth());

        float trackTop = dpToPx(44);
        // Leaves trackTop above the track, and two 4 dp gaps plus bottomPadding below it for the
        // lower knobs and labels.
        float trackHeightWithPadding = trackHeight - (dpToPx(4) * 2 + trackTop + bottomPadding);
        float trackLeft  = scrollOffset;
        float trackRight = trackLeft + msToPixel(durationMs / 1000f);
        float trackBtm   = trackTop + trackHeightWithPadding;
        canvas.drawRect(trackLeft, trackTop, trackRight, trackBtm, trackPaint);

        handlePaint.setStyle(Paint.Style.STROKE);
        // Drawn before the markers so that the handles and playhead stay visible over the shading.
        canvas.drawRect(startHandle.getPixelX(), trackTop, endHandle.getPixelX(), trackBtm, selectionPaint);

        // The knob circles use handlePaint, so FILL makes them solid; the lines do not depend on
        // the style.
        handlePaint.setStyle(Paint.Style.FILL);

        for(Bookmark bookmark : bookmarks)
        {
            bookmark.draw(canvas, trackTop, trackBtm);
        }
        startHandle.draw(canvas, trackTop, trackBtm);
        endHandle.draw(canvas, trackTop, trackBtm);
        // The playhead is drawn last so it sits above the range handles where they overlap.
        playhead.draw(canvas, trackTop, trackBtm);
    }

    /**
     * The second argument is compared in seconds, and callers pass the major interval. A value of
     * 3600 or more gives hours and minutes (5400 → "1h:30"); otherwise the result is minutes and
     * seconds (125 → "02:05"). Negative totals give "".
     */
    public static String formatClock(int totalSeconds, int timeFrame) {
        if(totalSeconds < 0) return "";
        if(timeFrame >= 3600) {
            // hours precision
            int hours   = (totalSeconds / 60) / 60;
            int minutes = (totalSeconds / 60) % 60;
            return String.format("%dh:%02d", hours, minutes);
        } else {
            // seconds precision
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Shows hundredths, not milliseconds: 83456 gives 83 s and 45 hundredths, which is "01:23.45".
     */
    public static String formatPrecise(int ms) {
        if(ms < 0) return "";
        int totalSeconds = ms / 1000;
        int millis = (ms % 1000) / 10;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format("%02d:%02d.%02d", minutes, seconds, millis);
    }

    public void setCurrentPosition(int positionMs)
    {
        playhead.positionMs = positionMs;
        postInvalidate();
    }

    public void setDuration(int durationMs) {
        // Resets the playhead to 0 and the selection to the whole file. minZoom and maxZoom are
        // recomputed only in onSizeChanged.
        this.durationMs = durationMs;
        playhead.positionMs = 0;
        startHandle.positionMs = 0;
        endHandle.positionMs = durationMs;
        postInvalidate();
    }

    public void setBookmarks(ArrayList<Integer> bookmarks) {
        // No redraw is requested here, so the new markers show on the next draw.
        this.bookmarks.clear();
        for(int b : bookmarks) {
            this.bookmarks.add(new Bookmark(b));
        }
    }

    public SelectionHandle startHandle = new SelectionHandle();
    public SelectionHandle endHandle = new SelectionHandle();
    public SelectionHandle playhead = new SelectionHandle(true);

    float touchStartX;
    float touchStartOffset;

    private final GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(flingAnimator != null && flingAnimator.isRunning()) {
                flingAnimator.cancel();
            }
            // The target is the current offset plus one second of travel at the fling velocity,
            // eased out over 2 s. setScrollOffset clamps every frame, so the fling stops at either
            // end.
            flingAnimator = ValueAnimator.ofFloat(scrollOffset, scrollOffset + velocityX);
            flingAnimator.setDuration(2000);
            flingAnimator.setInterpolator(new DecelerateInterpolator(1.1f));
            flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float curValue =  (Float)valueAnimator.getAnimatedValue();

                    setScrollOffset(curValue);
                    invalidate();
                }
            });

            flingAnimator.start();

            return true;
        }
    };

    private ValueAnimator flingAnimator;

    private void applyZoom(float newZoom, int screenAnchor)
    {
        // The scroll shifts by the change in zoomed width times the anchor's time fraction, so
        // that time stays under the anchor. For a 1000 px view going from zoom 1 to 2 with offset
        // 0 and the anchor at 500 (fraction 0.5), the delta is -500. Time 0.5 then sits at -500 +
        // 0.5 × 2000 = 500.
        float timePortion = (float)xToTime(screenAnchor) / durationMs;
        float prevZoom = zoom;
        zoom = newZoom;
        zoom = Math.max(zoom, minZoom);
        zoom = Math.min(zoom, maxZoom);
        float prevWidth = getWidth() * prevZoom;
        float nextWidth = getWidth() * zoom;

        float scrollDelta = prevWidth - nextWidth;
        setScrollOffset(scrollOffset + scrollDelta * timePortion);
        invalidate();
    }

    private void setScrollOffset(float scrollOffset) {
        float zoomedWidth = getWidth() * zoom;
        this.scrollOffset = scrollOffset;
        this.scrollOffset = Math.min(this.scrollOffset, sidePadding);
        // This keeps the offset within [-(zoomedWidth - width + sidePadding), sidePadding], so at
        // most sidePadding of blank space shows past either end.
        this.scrollOffset = Math.max(this.scrollOffset, -(zoomedWidth - getWidth() + sidePadding));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At minZoom the whole file fits between the two side paddings, and every size change
        // resets the view to that zoom.
        zoom = minZoom = (float)(w - sidePadding * 2) / w;
        // Uses the duration at this moment; 60000 ms gives a maximum zoom of 30.
        maxZoom = (float)durationMs / 2000;
        setScrollOffset(scrollOffset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ZOOM holds until ACTION_UP, so handle drags and scrolling stay off for the rest of that
        // gesture.
        if (event.getPointerCount() == 2 && mode != TouchMode.ZOOM) {
            mode = TouchMode.ZOOM;
        }

        // -- handle selection handle selecting etc.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mode != TouchMode.ZOOM &&
                (playhead.hitTest(event.getX(), event.getY()) ||
                        startHandle.hitTest(event.getX(), event.getY()) ||
                        endHandle.hitTest(event.getX(), event.getY()))) {
            mode = TouchMode.SELECTION;
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && mode == TouchMode.SELECTION) {
            if(playhead.touched) {
                // xToTime keeps the dragged position within 0..durationMs.
                playhead.positionMs = xToTime((int) event.getX());
                listener.onPlayheadMoved(playhead.positionMs);
            } else if(startHandle.touched) {
                startHandle.positionMs = xToTime((int) event.getX());
                listener.onRangeHandleMoved(true);
            } else if(endHandle.touched) {
                endHandle.positionMs = xToTime((int) event.getX());
                listener.onRangeHandleMoved(false);
            }

            invalidate();
            return true;
        }

        // -- handle scroll
        if(event.getAction() == MotionEvent.ACTION_DOWN && mode == TouchMode.NONE) {
            touchStartX = event.getX();
            touchStartOffset = scrollOffset;
            mode = TouchMode.SCROLL;
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE && mode == TouchMode.SCROLL) {
            // A running fling is cancelled first so that its updates do not fight the finger.
            if(flingAnimator != null && flingAnimator.isRunning()) {
                flingAnimator.cancel();
            }
            // The offset follows the finger relative to where it landed.
            setScrollOffset(touchStartOffset + (event.getX() - touchStartX));
            invalidate();
        }

        // Clearing every touched flag makes the next down test the handles again.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mode = TouchMode.NONE;
            endHandle.touched = false;
            startHandle.touched = false;
            playhead.touched = false;
            invalidate();
        }

        // Only scroll gestures can fling, so releasing a handle drag does not scroll. The scale
        // detector sees every event, so a pinch can begin at any time.
        if(mode == TouchMode.SCROLL || mode == TouchMode.NONE) {
            gestureDetector.onTouchEvent(event);
        }

        scaleDetector.onTouchEvent(event);

        return true;
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float startSpanX = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startSpanX = detector.getCurrentSpanX();
            float focusX = detector.getFocusX();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float anchor = detector.getFocusX();
            zoomBy(detector.getScaleFactor(), (int)(anchor));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
