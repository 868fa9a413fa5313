/*
 * Selection uses View's own selected flag. setSelected forces a redraw, and dispatchDraw paints
 * the ring after the children, so the ring lies on top of them.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

/**
 * Holds one choice, such as a colour or an icon, and draws a ring in the accent colour around it
 * while it is selected.
 */
public class SelectableContainerView extends FrameLayout {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectableContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Utils.dpToPx(2));
        ringPaint.setColor(ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorAccent)));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isSelected()) {
            // The stroke is centred on the circle's path, so half its width is taken off the
            // radius to keep the ring inside the view. For example, a 48px view with a 4px stroke
            // gets radius 22, and the outer edge lands at 24.
            float radius = (Math.min(getWidth(), getHeight()) - ringPaint.getStrokeWidth()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        }
    }
}
