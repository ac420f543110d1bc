/*
 * Spreads every item except the selected one outward from the target angle to its own startAngle
 * as the animation runs, redrawing each frame.
 */
package app.core;

import android.animation.ValueAnimator;

final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private RadialItem selected;

    private RadialMenuView view;

    private float target;

    FadeUpdateListener(RadialMenuView view, RadialItem selected, float target) {
        this.view = view;
        this.selected = selected;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        for (RadialItem i : view.currentItems) {
            if (i != selected) {
                // For example, with target 1.0 and startAngle 0.4, the offset is 0.6 at fraction 0
                // and 0 at fraction 1.
                i.animOffset = (1.0f - animation.getAnimatedFraction()) * (target - i.startAngle);
            }
        }
        view.invalidate();
    }
}
