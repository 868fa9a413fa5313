package app.animation;

import android.content.Context;
import android.view.View;

/**
 * Switches the record screen's start button between its active look (a recording is running or
 * starting: the button stops and saves) and its idle look (the button starts a recording). The look
 * follows the view's activated state, which the button's drawable selects on; a change of look
 * comes with a short pop.
 */
public class ButtonAnimator {

    private final long animationDuration;

    public ButtonAnimator(Context context) {
        animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void showActive(View button) {
        switchTo(button, true);
    }

    public void showIdle(View button) {
        switchTo(button, false);
    }

    private void switchTo(View button, boolean active) {
        // Called on every state refresh; only a real change is animated.
        if (button.isActivated() == active) return;
        button.setActivated(active);
        button.animate().cancel();
        button.setScaleX(0.8f);
        button.setScaleY(0.8f);
        button.animate().scaleX(1f).scaleY(1f).setDuration(animationDuration).start();
    }
}
