// Stand-in for FlycoDialog's enter animation (the library is not served): the panel grows in and
// fades in.
package com.flyco.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class ZoomInEnter extends BaseAnimatorSet {
    @Override
    protected void setAnimation(View view, ViewPropertyAnimator animator) {
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        animator.alpha(1f).scaleX(1f).scaleY(1f);
    }
}
