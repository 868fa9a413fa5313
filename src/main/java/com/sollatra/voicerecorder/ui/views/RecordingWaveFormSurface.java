/*
 * Draws a live bar waveform of the recorder's input level on a SurfaceView, rendered by a
 * background thread that wakes once per display vsync. Every few frames the draw pass polls
 * IRecordService for an average level, converts it to dB, maps it to a 0..1 height and appends it
 * to a fixed-size history; once the history is full it shifts left, taking pins with it, while the
 * canvas is slid sideways between samples so the bars scroll smoothly. The history, pins and
 * surface flag are shared between the UI thread and the draw thread through `lock`, and
 * redrawNeeded requests a frame when nothing is recording. onSizeChanged sizes the history,
 * surfaceCreated fills it and starts the draw thread, and surfaceDestroyed stops it.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.ipc.IRecordService;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordingWaveFormSurface extends SurfaceView
        implements SurfaceHolder.Callback {

    /**
     * Pin indices point into levels; shiftHistory decrements them and drops pins that pass index
     * 0, and the draw thread reads the list under lock.
     */
    List<Pin> pins = new ArrayList<>();
    private IRecordService recorder;
    /**
     * Bar heights from 0 upward, oldest at index 0 and newest at writeIndex, sampleCount entries
     * long.
     */
    private float[] levels;
    private boolean[] silences;
    private int sampleCount;
    private int width;
    private int writeIndex = 0;
    private Paint trackPaint = new Paint();
    private Paint barPaint;
    private Paint dimPaint;
    private Paint pinPaint;
    private Paint iconPaint = new Paint();
    private Bitmap pinIcon;
    private float cornerRadius = Utils.dpToPx(20);
    private int backgroundColor;
    private float barRadius = 0;
    /**
     * Frames per history sample, derived from the refresh rate in onSizeChanged; stepCounter runs
     * from 0 to framesPerStep-1 inside each step.
     */
    private int framesPerStep;
    int stepCounter = 0;
    private float stepWidth = 0;
    /**
     * Counts consecutive silent steps; -1 latches it off until reset sets it back to 0.
     */
    int silentFrames = 0;
    int pinCount = 0;
    /**
     * Slot width per sample in pixels; each bar is drawn half this wide, leaving the other half as
     * a gap.
     */
    private final float barWidth;
    private boolean nightMode;
    private boolean surfaceReady;
    private boolean rightToLeft = false;
    private DrawThread drawThread;
    /**
     * Set by any state change so the draw thread paints at least one more frame even when not
     * recording.
     */
    private final AtomicBoolean redrawNeeded = new AtomicBoolean(true);
    private final Object lock = new Object();

    public RecordingWaveFormSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = getDensityScale(context);
        initPaints(context);
    }

    // Maps a level in dB to a 0..1 bar height and appends it to the history
    private void addLevel(float db, boolean silent) {
        if (levels == null) {
            return;
        }
        float floor = 50f;
        // Levels at or below 55 dB give 0, and 50 dB of range maps to 1; for example 80 dB gives
        // 25/50 = 0.5 and 105 dB gives 1.0.
        float amp = Math.max(db - 55f, 0f) / floor;
        // Once the newest slot is the last one, the history scrolls and the new value overwrites
        // the last slot instead of advancing.
        if (writeIndex >= sampleCount - 1) {
            shiftHistory();
        } else {
            writeIndex++;
        }
        levels[writeIndex] = amp;
        silences[writeIndex] = silent;
    }

    private float getDeviceRefreshRate() {
        Display display = getDisplay();
        if (display != null) {
            return display.getRefreshRate();
        }
        return 60;
    }

    private SilenceListener silenceListener;
    private void updateSilenceCounter(boolean silent) {
        // A negative counter means onSilence already fired or a non-silent step was seen, so
        // nothing is counted again before reset.
        if (silentFrames < 0) return;
        if (silent) {
            silentFrames++;
            // Counted once per step, so at 60 Hz with framesPerStep 3 (20 steps per second) this
            // is about 5.5 seconds of zero level.
            if (silentFrames >= 110) {
                silentFrames = -1;
                silenceListener.onSilence();
            }
        } else {
            silentFrames = -1;
        }
    }

    private void drawWaveForm(Canvas canvas, boolean paused) {
        if (levels == null) {
            return;
        }
        float bar = barWidth / 2f;
        // The track spans from 7.5% to 85% of the height; at height 200 that is 15 to 170, and a
        // full-scale bar reaches 85 px above and below the centre.
        float wm = getHeight()*0.85f;
        float fhp = (getHeight()-wm)/2;
        canvas.drawRoundRect(
                0,
                fhp,
                getWidth(),
                wm,
                cornerRadius, cornerRadius,
                trackPaint);
        // Only when the history is full, the canvas is slid one stepWidth per frame, so over
        // framesPerStep frames the bars move one whole slot before shiftHistory snaps them back;
        // at barWidth 13 and framesPerStep 3 the offsets are 0, 4.33 and 8.67.
        float offset = stepCounter * stepWidth;
        float dx = 0;
        if (rightToLeft) {
            if (offset != 0 && writeIndex >= sampleCount - 1) {
                dx = offset;
            }
            canvas.translate(dx, 0);
        } else {
            if (offset != 0 && writeIndex >= sampleCount - 1) {
                dx = -offset;
            }
            canvas.translate(dx, 0);
        }
        for (int i = 0; i < levels.length; i++) {
            // Age counts samples back from the newest; slots after writeIndex have negative age
            // and are not drawn.
            int age = writeIndex - i;
            float x = i * barWidth;
            if (rightToLeft) {
                x = getWidth() - i * barWidth;
            }
            boolean pin = isPinned(i);
            float cy = getHeight() / 2f, fh, hh;
            // Bars four or more samples old are drawn at full height, never shorter than
            // barRadius.
            if (age >= 4) {
                fh = (levels[i]*wm/2f);
                hh = Math.max(barRadius, fh);
                canvas.drawRoundRect(
                        x,
                        cy - hh,
                        x + bar,
                        cy + hh,
                        barRadius, barRadius,
                        pin ? pinPaint : barPaint
                );
                if (pin) {
                    canvas.drawBitmap(pinIcon, x - Utils.dpToPx(6), cy + hh + Utils.dpToPx(12), iconPaint);
                }
            } else if (age >= 0) {
                // The newest bars grow in over several frames
                fh = (levels[i]*wm/2f);
                hh = Math.max(barRadius, fh);
                // The newest four bars grow with the square root of elapsed frames; with
                // framesPerStep 3, age 1 at stepCounter 0 gives t 3 of 12, so fraction sqrt(0.25)
                // = 0.5, and the age-0 bar is held at 0.2.
                int t = (age * framesPerStep) + stepCounter;
                float progress = 4f * framesPerStep;
                float fraction = Math.max(0f, age > 0 ? (float) Math.sqrt(t / progress) : 0.2f);
                canvas.drawRoundRect(
                        x,
                        cy - hh * fraction,
                        x + bar,
                        cy + hh * fraction,
                        barRadius, barRadius,
                        pin ? pinPaint : barPaint
                );
                if (pin) {
                    canvas.drawBitmap(pinIcon, x - Utils.dpToPx(6), cy + hh * fraction + Utils.dpToPx(12), iconPaint);
                }
            }
        }
        // While paused, the frame is only drawn: no step advance and no new sample.
        if (paused) return;
        // On the last frame of a step the counter wraps and one new sample is taken, so samples
        // arrive once per framesPerStep frames.
        if (stepCounter >= framesPerStep - 1) {
            stepCounter = 0;
            try {
                int val = recorder.getAverageLevel();
                updateSilenceCounter(val == 0);
                // A level of 0 yields negative infinity dB, which addLevel clamps to height 0;
                // negative levels are skipped, which keeps the NaN from log10 out of the history.
                float db = (float)(20 * Math.log10(val));
                if (val >= 0) addLevel(db, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stepCounter++;
        }
    }

    private void loadHistory() {
        try {
            if (recorder != null && recorder.getState() == 1) {
                // When getState() returns 1, the recorder's recent waveform is copied in so a
                // recreated surface resumes with the existing history, converted with the same dB
                // mapping as addLevel.
                int[] samples = recorder.getWaveformData(sampleCount);
                levels = new float[sampleCount];
                writeIndex = samples.length - 1;
                for (int i = 0; i < sampleCount; i++) {
                    float db = (float) (20 * Math.log10(samples[i]));
                    float level = Math.max(db - 55f, 0f) / 50f;
                    levels[i] = level;
                }
            }
        } catch (RemoteException e) { }
    }

    /**
     * Returns the slot width of 6.5 dp in pixels; at density 2.75 that is 17.875 px.
     */
    public static float getDensityScale(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;
        return 6.5f * density;
    }

    public static int getSampleCount(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int realHeight;
        int realWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            realHeight = windowManager.getMaximumWindowMetrics().getBounds().height();
            realWidth = windowManager.getMaximumWindowMetrics().getBounds().width();
        } else {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            realHeight = displayMetrics.heightPixels;
            realWidth = displayMetrics.widthPixels;
        }
        // Slots needed to cover the longer screen side in either orientation; a 2400 px side at
        // density 2.75 gives ceil(2400 / 17.875) = 135.
        realWidth = (int) Math.ceil(Math.max(realWidth, realHeight) / RecordingWaveFormSurface.getDensityScale(context));
        return realWidth;
    }

    private void initPaints(Context context) {
        setZOrderOnTop(false);
        // A transparent surface lets the view behind show through wherever drawFrame does not
        // paint.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        this.rightToLeft = Utils.isRtlLayout();
        backgroundColor = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, android.R.attr.colorBackground)
        );
        pinIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_place_48dp),
                Utils.dpToPx(12), Utils.dpToPx(12), true);
        trackPaint.setColor(Color.rgb(33, 35, 41));
        dimPaint = new Paint();
        dimPaint.setAntiAlias(true);
        dimPaint.setStyle(Paint.Style.FILL);
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);
        pinPaint = new Paint();
        pinPaint.setAntiAlias(true);
        pinPaint.setStyle(Paint.Style.FILL);
        int pinColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorAccent));
        pinPaint.setColor(pinColor);
        // SRC_IN keeps the icon's shape and replaces its colour with the accent colour used for
        // pinned bars.
        iconPaint.setColorFilter(new PorterDuffColorFilter(pinColor, PorterDuff.Mode.SRC_IN));
        nightMode = Utils.isDarkTheme(context);
        getHolder().addCallback(this);
        if (nightMode) {
            barPaint.setColor(Color.rgb(252, 244, 241));
            dimPaint.setColor(Color.rgb(24, 52, 80));
        } else {
            barPaint.setColor(Color.rgb(33, 33, 33));
            dimPaint.setColor(Color.rgb(204, 222, 240));
        }
    }

    /**
     * Linear scan over all pins, run once per drawn bar on every frame.
     */
    private boolean isPinned(int i) {
        for (Pin pin : pins) {
            if (pin.index == i) return true;
        }
        return false;
    }

    // Drops the oldest sample and moves pins along with the history
    private void shiftHistory() {
        // Drops the oldest level by moving every entry one slot left; silences is shifted the same
        // way so both stay aligned.
        System.arraycopy(levels, 1, levels, 0, levels.length - 1);
        if ((silences.length - 1) >= 0)
            System.arraycopy(silences, 1, silences, 0, silences.length - 1);
        for (Iterator<Pin> it = pins.iterator(); it.hasNext();) {
            Pin pin = it.next();
            // Pins follow their sample leftward and are removed once it scrolls off the start.
            pin.index--;
            if (pin.index < 0) it.remove();
        }
    }

    public void reset() {
        // Under the draw thread's lock, so no frame sees the lists half replaced.
        synchronized (lock) {
            writeIndex = 0;
            pinCount = 0;
            silentFrames = 0;
            levels = new float[sampleCount];
            silences = new boolean[sampleCount];
            pins.clear();
        }
        redrawNeeded.set(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        redrawNeeded.set(true);
        // Sizes are recomputed only when the width changes or before the history exists, so
        // height-only changes keep the recorded data. A new width starts the history over.
        if (w == oldw && levels != null) return;
        width = w;
        // One slot per barWidth, rounded up so the last bar reaches the edge; 1080 px at 17.875 px
        // gives 61 slots.
        sampleCount = (int) Math.ceil(width / barWidth);
        if (levels != null) reset();
        silences = new boolean[sampleCount];
        // Integer division targets about 20 samples per second: 60 Hz gives 3 frames per step, 120
        // Hz gives 6 and 90 Hz gives 4.
        framesPerStep = Math.round(getDeviceRefreshRate()) / 20;
        stepWidth = barWidth / framesPerStep;
        // A radius of half the drawn bar width gives each bar fully rounded ends.
        barRadius = barWidth / 4;
    }

    public void addPin() {
        // A pin marks the newest sample. The draw thread walks the pins under the same lock.
        synchronized (lock) {
            // The pin attaches to the newest sample, so it scrolls with that bar.
            pins.add(new Pin(writeIndex, 0));
        }
        pinCount++;
        redrawNeeded.set(true);
    }

    /**
     * Render loop that waits for vsync ticks from a Choreographer callback and paints whenever a
     * redraw is due.
     */
    private class DrawThread extends Thread implements Choreographer.FrameCallback {
        private final SurfaceHolder holder;
        private final Choreographer choreographer;
        private final Object frameLock = new Object();
        private boolean frameReady = false;
        private boolean running = true;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
            // Choreographer.getInstance belongs to the constructing thread's looper, so doFrame
            // runs there and only hands the tick to this thread.
            this.choreographer = Choreographer.getInstance();
        }

        private void drawFrame(SurfaceHolder holder) {
            synchronized (lock) {
                // Checked under lock so no frame starts on a surface that surfaceDestroyed has
                // already released.
                if (!surfaceReady) return;
                Canvas canvas = null;
                try {
                    if (!holder.getSurface().isValid()) return;
                    canvas = holder.lockCanvas();
                    if (canvas == null) return;
                    canvas.drawColor(backgroundColor);
                    try {
                        if (recorder != null && recorder.getState() == 1)
                            drawWaveForm(canvas, recorder.isPaused());
                    } catch (RemoteException e) { }
                } finally {
                    // Posting only to a still-valid surface; a canvas taken from a surface that
                    // became invalid is left unposted.
                    if (canvas != null && holder.getSurface().isValid())
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public void quit() {
            running = false;
            // Interrupting breaks the wait on frameLock so the loop sees running as false without
            // waiting for another vsync.
            interrupt();
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (frameLock) {
                // Signals the draw thread that a vsync arrived; notifyAll must hold frameLock.
                frameReady = true;
                frameLock.notifyAll();
            }
            // Frame callbacks are one-shot, so reposting keeps a tick on every vsync.
            choreographer.postFrameCallback(this);
        }

        @Override
        public void run() {
            choreographer.postFrameCallback(this);
            while (running) {
                boolean shouldDraw = redrawNeeded.get();
                if (!shouldDraw) {
                    try {
                        // When getState() is 1 and the recording is not paused, the view redraws
                        // on every vsync.
                        if (recorder != null && recorder.getState() == 1 && !recorder.isPaused()) {
                            shouldDraw = true;
                        }
                    } catch (RemoteException ignored) {}
                }
                if (shouldDraw) {
                    // Cleared before drawing, so a request made during this frame still triggers
                    // the next one.
                    redrawNeeded.set(false);
                    drawFrame(holder);
                }
                // Wait for the next vsync signalled by doFrame
                frameReady = false;
                synchronized (frameLock) {
                    while (!frameReady) {
                        // An interrupt exits the wait and returns to the running check.
                        try { frameLock.wait(); } catch (InterruptedException ignored) { break; }
                    }
                }
            }
            choreographer.removeFrameCallback(this);
        }
    }

    public void setRecorder(IRecordService recorder) {
        this.recorder = recorder;
        redrawNeeded.set(true);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        boolean paused = false;
        synchronized (lock) {
            surfaceReady = true;
        }
        try {
            // A missing recorder throws here and paused stays false, so the history is reloaded.
            paused = recorder.isPaused();
        } catch (Exception e) { }
        // History is reloaded from the recorder when not paused or when no levels exist yet. A
        // missing recorder counts as not paused.
        if (!paused || levels == null)
            loadHistory();
        if (levels == null) {
            levels = new float[sampleCount];
        }
        redrawNeeded.set(true);
        // A new thread starts with each surface creation; the previous one was told to quit in
        // surfaceDestroyed.
        drawThread = new DrawThread(holder);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (drawThread != null) {
            synchronized (lock) {
                // Taking lock waits out any frame in progress, so once this returns the draw
                // thread will not lock the canvas again.
                surfaceReady = false;
                drawThread.quit();
            }
        }
    }

    public interface SilenceListener {
        /**
         * Invoked on the draw thread while it holds lock, from the step that reaches 110 silent
         * samples.
         */
        void onSilence();
    }

    public void setSilenceListener(SilenceListener listener) {
        this.silenceListener = listener;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Size changes are handled in onSizeChanged; here only a repaint is requested.
        redrawNeeded.set(true);
    }

}
