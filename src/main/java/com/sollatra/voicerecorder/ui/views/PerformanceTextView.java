package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.sollatra.voicerecorder.utils.Utils;

import java.util.Objects;

/**
 * A lightweight text view that draws a single line of text, horizontally
 * centered, directly onto the canvas in {@link #onDraw(Canvas)}.
 *
 * <p>Text width is re-measured only when {@link #setText(String)} changes the
 * length of the string, avoiding recalculation in {@link #onDraw(Canvas)}.
 */
public class PerformanceTextView extends View {

    /**
     * Anti-aliasing smooths glyph edges, which matters at the small default size.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int textColor = 0xFFFF0000;
    private float textSize = Utils.dpToPx(12f);
    private Typeface typeface = Typeface.DEFAULT;

    private float baseline;
    private float textWidth;

    public PerformanceTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);

        applyPaint();
    }

    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        // parse xml values
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From API 31, TypedArray is AutoCloseable, so try-with-resources recycles it.
            try (TypedArray a = context.obtainStyledAttributes(attrs,
                    com.sollatra.voicerecorder.R.styleable.PerformanceTextView)) {
                // A missing text attribute yields null, which measureText and onDraw both accept.
                text = a.getString(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_text);
                textColor = a.getColor(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_textColor, 0xFF000000);
                // A missing size attribute falls back to 14 raw pixels, which overrides the 12dp
                // field default.
                textSize = a.getDimension(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_textSize, 14f);

                String fontFamily = a.getString(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_fontFamily);
                if (fontFamily != null) {
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                }
            }
        } else {
            // Below API 31 the array is recycled by hand. Any exception is swallowed, and values
            // already assigned stay as they are.
            try {
                TypedArray a = context.obtainStyledAttributes(attrs,
                        com.sollatra.voicerecorder.R.styleable.PerformanceTextView);
                text = a.getString(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_text);
                textColor = a.getColor(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_textColor, 0xFF000000);
                textSize = a.getDimension(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_textSize, 14f);

                String fontFamily = a.getString(com.sollatra.voicerecorder.R.styleable.PerformanceTextView_android_fontFamily);
                if (fontFamily != null) {
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                }

                a.recycle();
            } catch (Exception ignore) {}
        }
    }

    // setup the paint object
    private void applyPaint() {
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        // The width depends on size and typeface, so it is measured only after both are on the
        // paint.
        measureText();
    }

    /**
     * Recalculates {@link #textWidth} from the current {@link #paint} and
     * {@link #text}. Called when the paint is set up and when the text length
     * changes, keeping measurement off the hot {@link #onDraw} path.
     */
    private void measureText() {
        if (text == null) {
            textWidth = 0;
            return;
        }
        textWidth = paint.measureText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            return;
        }

        // This centers the text horizontally. For example, width 200 and textWidth 60 give x = 70.
        float x = (float) getWidth() / 2 - textWidth / 2;
        canvas.drawText(text, x, baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // fm.top is negative, so bottom - top is the full line height. The height spec is ignored,
        // and the width takes the spec size as given.
        int textHeight = Math.round(fm.bottom - fm.top);
        int measuredHeight = textHeight + getPaddingTop() + getPaddingBottom();

        // This sets the baseline below the top padding by the ascent. For example, padding 4 and
        // fm.top -15 give a baseline of 19.
        baseline = getPaddingTop() + (0f - fm.top);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    // update the text content only
    public void setText(String text) {
        // Equal text, including null to null, returns without a redraw.
        if (Objects.equals(this.text, text)) {
            return;
        }

        // A null on either side always forces a re-measure. Same-length text keeps the previous
        // width.
        boolean diff = this.text == null || text == null || this.text.length() != text.length();
        this.text = text;

        if (diff) {
            measureText();
        }

        invalidate();
    }
}
