// Stand-in for FlycoDialog's exit animation (the library is not served): the panel shrinks and
// fades out.
package com.flyco.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class ZoomOutExit extends BaseAnimatorSet {
    @Override
    protected void setAnimation(View view, ViewPropertyAnimator animator) {
        animator.alpha(0f).scaleX(0.8f).scaleY(0.8f);
    }
}
