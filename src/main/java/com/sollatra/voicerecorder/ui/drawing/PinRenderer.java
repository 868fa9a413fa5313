package com.sollatra.voicerecorder.ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * Draws bookmark pins: a thin stem down to the bottom of the view under a round head. Pins sit in
 * one of two rows (upper or lower head position) so neighbours do not cover each other. With
 * labels enabled the head is a wider rounded tag holding a short text. Sizes are in dp of the
 * given context.
 */
public class PinRenderer {

    private final float density;
    private final Paint stemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF headRect = new RectF();
    private int height;
    private boolean labels = false;
    private int headRadius;
    private int pinWidth;

    public PinRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        int accent = Color.rgb(68, 138, 255);
        stemPaint.setColor(accent);
        stemPaint.setStrokeWidth(dp(1.5f));
        headPaint.setColor(accent);
        headPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.rgb(21, 101, 192));
        highlightPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
        headRadius = dp(6);
        pinWidth = headRadius * 2;
    }

    /**
     * Heads become tags wide enough for a short label.
     */
    public void enableLabels() {
        labels = true;
        headRadius = dp(8);
        pinWidth = dp(32);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPinWidth() {
        return pinWidth;
    }

    public void drawPin(Canvas canvas, int x, boolean lowerRow) {
        drawLabeledPin(canvas, x, lowerRow, false, null);
    }

    /**
     * Draws the pin whose stem is at x. highlighted uses the darker colour; the label is drawn
     * only when labels are enabled.
     */
    public void drawLabeledPin(Canvas canvas, int x, boolean lowerRow, boolean highlighted, String label) {
        float centerY = rowCenter(lowerRow);
        Paint paint = highlighted ? highlightPaint : headPaint;
        canvas.drawLine(x, centerY, x, height, stemPaint);
        float halfWidth = pinWidth / 2f;
        headRect.set(x - halfWidth, centerY - headRadius, x + halfWidth, centerY + headRadius);
        canvas.drawRoundRect(headRect, headRadius, headRadius, paint);
        if (labels && label != null) {
            float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(label, x, baseline, textPaint);
        }
    }

    /**
     * True when y falls on the heads of the given row.
     */
    public boolean hitsRow(float y, boolean lowerRow) {
        return Math.abs(y - rowCenter(lowerRow)) <= headRadius;
    }

    private float rowCenter(boolean lowerRow) {
        float upper = headRadius + dp(2);
        return lowerRow ? upper + headRadius * 2 + dp(4) : upper;
    }

    private int dp(float value) {
        return Math.round(value * density);
    }
}
