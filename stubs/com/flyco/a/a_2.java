// Stand-in for FlycoDialog's animation base (the library is not served; the app calls it by this
// short name): an animation a dialog plays on its panel when it shows or goes.
package com.flyco.a;

import android.view.View;
import android.view.ViewPropertyAnimator;

public abstract class a_2 {
    /** Plays the animation on view, then runs end (if any). */
    public void a(View view, Runnable end) {
        ViewPropertyAnimator animator = view.animate().setDuration(200);
        b(view, animator);
        if (end != null) animator.withEndAction(end);
        animator.start();
    }

    /** Sets the start state on view and the end state on animator. */
    protected abstract void b(View view, ViewPropertyAnimator animator);
}
