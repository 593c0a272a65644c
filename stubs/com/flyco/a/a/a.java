// Stand-in for FlycoDialog's enter animation (the library is not served): the panel grows in and
// fades in.
package com.flyco.a.a;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.flyco.a.a_2;

public class a extends a_2 {
    @Override
    protected void b(View view, ViewPropertyAnimator animator) {
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        animator.alpha(1f).scaleX(1f).scaleY(1f);
    }
}
