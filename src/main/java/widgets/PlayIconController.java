package widgets;

import android.content.Context;
import android.widget.ImageView;

import com.sollatra.voicerecorder.R;

/**
 * Switches the player's play/pause button. While playing it shows the pause icon, while paused the
 * play icon. The show methods set the icon at once and may be called on every state update; the
 * animate methods are for a user's tap and add a short pop.
 */
public class PlayIconController {

    private final long animationDuration;

    public PlayIconController(Context context) {
        animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void showPlaying(ImageView button) {
        setIcon(button, R.drawable.ic_pause);
    }

    public void showPaused(ImageView button) {
        setIcon(button, R.drawable.exo_styled_controls_play_rounded);
    }

    public void animateToPlaying(ImageView button) {
        animateTo(button, R.drawable.ic_pause);
    }

    public void animateToPaused(ImageView button) {
        animateTo(button, R.drawable.exo_styled_controls_play_rounded);
    }

    private void setIcon(ImageView button, int iconRes) {
        button.setImageResource(iconRes);
    }

    private void animateTo(ImageView button, int iconRes) {
        setIcon(button, iconRes);
        button.animate().cancel();
        button.setScaleX(0.7f);
        button.setScaleY(0.7f);
        button.animate().scaleX(1f).scaleY(1f).setDuration(animationDuration).start();
    }
}
