// Stand-in for FlycoDialog's animation base (the library is not served): an animation a dialog
// plays on its panel when it shows or goes.
package com.flyco.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public abstract class BaseAnimatorSet {
    /** Plays the animation on view, then runs end (if any). */
    public void playOn(View view, Runnable end) {
        ViewPropertyAnimator animator = view.animate().setDuration(200);
        setAnimation(view, animator);
        if (end != null) animator.withEndAction(end);
        animator.start();
    }

    /** Sets the start state on view and the end state on animator. */
    protected abstract void setAnimation(View view, ViewPropertyAnimator animator);
}
