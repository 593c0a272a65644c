/*
 * Shows a PlayPauseDrawable tinted dark grey. Callers store the play state with setPlayed, then
 * call playAnimation to turn the sign to match it.
 */
package com.music.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalderix.multylamp.ui.widget.PlayPauseDrawable;

/**
 * A button that shows pause while music plays and play otherwise.
 */
public class PlayPauseButton extends ImageView {
    private final PlayPauseDrawable drawable = new PlayPauseDrawable();
    /**
     * Only stored here; the sign changes when playAnimation is called, not when this value is set.
     */
    private boolean played;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN));
        setImageDrawable(drawable);
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    /**
     * Turns the sign into the one the play state asks for.
     */
    public void playAnimation() {
        // A played value of true shows pause and false shows play.
        if (played) drawable.showPause(true);
        else drawable.showPlay(true);
    }
}
