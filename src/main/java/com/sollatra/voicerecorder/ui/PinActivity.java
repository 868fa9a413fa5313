/*
 * Lets the user either set a new four-digit PIN or enter an existing one, chosen by the
 * "_SETUP_MODE" intent action. Each key press appends the key's label to enteredPin and calls
 * updateCircles, which fills one circle per digit and judges the entry once it reaches four
 * characters. Success finishes with RESULT_OK and, in setup, carries the new PIN under
 * "_PASSWORD". A wrong entry disables the keyboard and shakes the lock, and the end of the
 * animation clears the entry.
 */
package com.sollatra.voicerecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollatra.voicerecorder.R;

public class PinActivity extends AppCompatActivity {

    private Animation shakeAnimation;
    private ImageView lockIcon;
    private TextView statusText;

    private ImageView firstCircle;
    private ImageView secondCircle;
    private ImageView thirdCircle;
    private ImageView fourthCircle;

    private String enteredPin = "";
    private String password = null;
    private boolean setupMode = false;

    /**
     * Fills circles by entry length, so with 2 digits entered the first two are full.
     */
    private void updateCircles() {
        firstCircle.setImageResource(enteredPin.length() > 0 ? R.drawable.circle_full:R.drawable.circle_empty);
        secondCircle.setImageResource(enteredPin.length() > 1 ? R.drawable.circle_full:R.drawable.circle_empty);
        thirdCircle.setImageResource(enteredPin.length() > 2 ? R.drawable.circle_full:R.drawable.circle_empty);
        fourthCircle.setImageResource(enteredPin.length() > 3 ? R.drawable.circle_full:R.drawable.circle_empty);

        if( enteredPin.length() >= 4) {
            if( setupMode == true) {
                if( this.password == null) {
                    // In setup, the first four digits become the candidate and the entry is
                    // cleared. The recursive call only redraws empty circles, and it stops because
                    // the length is now 0.
                    this.password = enteredPin;
                    enteredPin = "";
                    statusText.setText("Confirm PIN");
                    updateCircles();
                } else {
                    // On a mismatch the candidate is kept, so the next four digits are compared
                    // against the same first entry again.
                    if( this.password.equals(enteredPin) == false) {
                        findViewById(R.id.keyboard).setEnabled(false);
                        lockIcon.startAnimation( shakeAnimation);
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("_PASSWORD", this.password);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            } else {
                // In verify mode, password comes from the "_PASSWORD" extra. If that extra is
                // missing, password is null and no entry can match.
                if( enteredPin.equals(password)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    findViewById(R.id.keyboard).setEnabled(false);
                    lockIcon.startAnimation( shakeAnimation);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( getIntent().getAction() != null && getIntent().getAction().equals("_SETUP_MODE")) {
            setupMode = true;
        } else {
            password = getIntent().getStringExtra("_PASSWORD");
        }

        setContentView(R.layout.activity_pin);
        // This default means that leaving without a match or a confirmed PIN reports cancellation.
        setResult(RESULT_CANCELED);

        lockIcon = findViewById(R.id.lock);
        statusText = findViewById(R.id.status_text);
        firstCircle = findViewById(R.id.circle1);
        secondCircle = findViewById(R.id.circle2);
        thirdCircle = findViewById(R.id.circle3);
        fourthCircle = findViewById(R.id.circle4);

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The entry is re-enabled and reset only after the shake, so the wrong digits stay
                // shown while it plays.
                findViewById(R.id.keyboard).setEnabled(true);
                enteredPin = "";
                updateCircles();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        updateCircles();
    }

    public void onKeyClick(View view) {
        TextView textView = (TextView)view;

        // The key's visible text is the digit, so the PIN is exactly the labels pressed in order.
        enteredPin += textView.getText();
        updateCircles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
