/*
 * Draws tag pins along a Slider's track and reports which pin the user taps. Each pin's x comes
 * from valueToX, which maps the pin's seconds onto the padded width using the slider's maximum.
 * Positions are recomputed when the size or the maximum changes. setSlider must be called before
 * any call that maps values to x. Pins alternate between two rows by list index, and the same
 * parity is used for drawing and for hit tests. A tap reports a pin only if the finger goes down
 * and comes up within the same pin.
 */
package com.sollatra.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.ui.drawing.PinRenderer;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagDrawerView extends View {

    public interface PinListener {
        void onPinSelected(int index);
    }

    ArrayList<Pin> pins = new ArrayList<>();
    int viewWidth, viewHeight;
    private Context context;
    private PinListener listener;
    private Slider slider;

    private PinRenderer pinRenderer;
    private Paint labelPaint;
    private Paint grayPaint;
    private Paint accentPaint;
    private Paint highlightPaint;
    private Paint dividerPaint;


    public TagDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Scales a value to the padded width and mirrors it for right-to-left layouts; for example, a
     * width of 1000, a maximum of 200 and value 50 give 250 in LTR and 750 in RTL, plus the left
     * padding. A maximum of 0 returns 0 and avoids dividing by zero.
     */
    private int valueToX(int value){
        if(slider.getValueTo() == 0) return 0;
        int lineLength = viewWidth - (getPaddingLeft() + getPaddingRight());
        int coord = (int)(value * lineLength / slider.getValueTo());
        coord = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR ? coord : lineLength - coord;
        return coord + getPaddingLeft();
    }

    private void initPaints(){
        pinRenderer = new PinRenderer(context);
        pinRenderer.enableLabels();

        int accentColor = Color.rgb(68, 138, 255);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.argb(20, 68, 138, 255));
        highlightPaint.setStyle(Paint.Style.FILL);

        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint.setColor(Color.GRAY);
        grayPaint.setStyle(Paint.Style.FILL);

        labelPaint.setColor(accentColor);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(Utils.dpToPx(12));
        labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        accentPaint = new Paint();
        accentPaint.setColor(accentColor);

        dividerPaint = new Paint();
        dividerPaint.setColor(Color.rgb(212, 212, 212));
    }

    /**
     * A new pin is refused if it falls within 133 of any existing pin's seconds, ends included;
     * for example, a pin at 1000 blocks 867 through 1133.
     */
    public boolean isSpaceFree(int index){
        int step = index;
        for(int i = 0; i < pins.size(); i++){
            Pin p = pins.get(i);
            if(step >= p.getSeconds() - 133 && step <= p.getSeconds() + 133){
                return false;
            }
        }
        return true;
    }

    public void addPinAtSlider(){
        // Silently does nothing when the slider position is too close to an existing pin.
        int step = (int)slider.getValue();

        if(!isSpaceFree(step)) return;

        int x = valueToX(step);

        pins.add(new Pin(x, step));
        invalidate();
    }

    /**
     * Returns the view's own list, so changes made by the caller show up on the next draw.
     */
    public ArrayList<Pin> getData(){
        return pins;
    }

    @Override
    public void onDraw(Canvas canvas){
        int duration = (viewHeight - (getPaddingBottom() + getPaddingTop())) / 2;
        for(int i = 0; i < pins.size(); i++){
            Pin p = pins.get(i);
            // Odd indexes go in the second row, so neighbouring pins do not overlap.
            pinRenderer.drawLabeledPin(canvas, p.index, i % 2 == 1, true, Pin.tagLabel(p.kind));
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        viewWidth = w;
        viewHeight = h;

        // Pins keep their seconds, so only their x positions need recomputing for the new width.
        for(Pin p : pins) {
            p.index = valueToX(p.getSeconds());
        }

        pinRenderer.setHeight(viewHeight);
        invalidate();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            float x = event.getX();
            boolean found = false;
            // Scans from the last pin to the first, so a pin drawn on top wins. found lets only
            // one pin be marked pressed, and every other pin is cleared.
            for(int i = pins.size() - 1; i >= 0; i--){

                if(!pinRenderer.hitsRow(event.getY(), i % 2 == 1)){
                    continue;
                }

                Pin pin = pins.get(i);
                int x1 = pin.index - pinRenderer.getPinWidth() / 2;
                int x2 = pin.index + pinRenderer.getPinWidth() / 2;
                if(x >= x1 && x <= x2 && !found){
                    pin.setPressed(true);
                    found = true;
                } else {
                    pin.setPressed(false);
                }

            }
            // Consuming the down event is what delivers the later move and up events to this view.
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE){
            if(event.getAction() == MotionEvent.ACTION_UP){
                float x = event.getX();
                float y = event.getY();

                for(int i = pins.size() - 1; i >= 0; i--){
                    Pin pin = pins.get(i);
                    // The pressed flag is cleared even when the finger lifts elsewhere; the
                    // listener fires only if the finger is still over the pin's column and row.
                    if(pin.isPressed()){
                        pin.setPressed(false);
                        int x1 = pin.index - pinRenderer.getPinWidth() / 2;
                        int x2 = pin.index + pinRenderer.getPinWidth() / 2;
                        if(x >= x1 && x <= x2 && pinRenderer.hitsRow(y, i % 2 == 1)) {
                            if(listener != null){
                                listener.onPinSelected(pin.getSeconds());
                            }
                            return true;
                        }
                    }
                }
            }
            // Moves, and ups that land off the pressed pin, are still consumed so that nothing
            // else handles the gesture.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setData(List<Pin> data){
        // Builds new Pin objects into a fresh list rather than keeping the caller's instances.
        pins = new ArrayList<>();
        for(Pin p : data){
            int v = valueToX(p.getSeconds());
            pins.add(new Pin(p.getTime(), v, p.kind));
        }
        invalidate();
    }

    public void setListener(PinListener listener){
        this.listener = listener;
    }

    public void setMaxValue(int max){
        // Changing the maximum rescales every position, so all pins are moved to match.
        slider.setValueTo(max);
        for(Pin p : pins) {
            p.index = valueToX(p.getSeconds());
        }
        invalidate();
    }

    public void setSlider(Slider slider) {
        this.slider = slider;
    }

}
