// Stand-in for FlycoDialog's exit animation (the library is not served): the panel shrinks and
// fades out.
package com.flyco.a.b;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.flyco.a.a_2;

public class a extends a_2 {
    @Override
    protected void b(View view, ViewPropertyAnimator animator) {
        animator.alpha(0f).scaleX(0.8f).scaleY(0.8f);
    }
}
