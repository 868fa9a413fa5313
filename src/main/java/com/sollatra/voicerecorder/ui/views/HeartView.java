/*
 * One flag picks which of the two heart drawables onDraw paints. Taps go through toggle, which
 * flips the flag, redraws and then calls the listener with the new value, while setState only
 * redraws. The view asks for the empty heart's intrinsic size plus padding.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollatra.voicerecorder.R;

/**
 * A heart that shows whether a recording is a favourite. A tap flips it and tells the listener;
 * setState changes it without telling.
 */
public class HeartView extends View {

    public interface StateListener {
        void onStateChanged(boolean state);
    }

    private final Drawable emptyHeart;
    private final Drawable filledHeart;
    /**
     * Starts false, so the empty heart shows until setState(true) or a tap.
     */
    private boolean state = false;
    private StateListener listener;

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyHeart = ContextCompat.getDrawable(context, R.drawable.ic_heart_22);
        filledHeart = ContextCompat.getDrawable(context, R.drawable.ic_heart_filled_22);
        setOnClickListener(v -> toggle());
    }

    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    private void toggle() {
        state = !state;
        invalidate();
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the empty heart is measured, so onDraw fits the filled heart into that space.
        // resolveSize lets an exact or at-most spec override the wanted size.
        int width = emptyHeart.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
        int height = emptyHeart.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable heart = state ? filledHeart : emptyHeart;
        // Centred in the space inside the padding, at most at its own size.
        int areaWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int areaHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // A drawable without an intrinsic size fills the whole area. A larger one is shrunk to the
        // area. For example, a 22px heart in a 40px-wide area stays 22px wide and starts 9px in
        // from the left padding.
        int width = heart.getIntrinsicWidth() > 0 ? Math.min(heart.getIntrinsicWidth(), areaWidth) : areaWidth;
        int height = heart.getIntrinsicHeight() > 0 ? Math.min(heart.getIntrinsicHeight(), areaHeight) : areaHeight;
        int left = getPaddingLeft() + (areaWidth - width) / 2;
        int top = getPaddingTop() + (areaHeight - height) / 2;
        heart.setBounds(left, top, left + width, top + height);
        heart.draw(canvas);
    }
}
