/*
 * Ends the row switch back to the top-level items. When the converge animation finishes, the
 * menu's row is reset to items and its overlay dropped. A FadeUpdateListener animation then
 * spreads the other items out from pendingItem's angle. isAnimating, pendingItem and activeItem
 * are cleared only when that second animation ends, so touch moves stay blocked through both
 * phases.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

final class DeselectListener extends AnimatorListenerAdapter {
    final RadialMenuView menu;

    DeselectListener(RadialMenuView view) {
        menu = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Zeroing the converge offsets puts the old row back at its laid-out angles before the row
        // is swapped.
        for (RadialItem i : menu.currentItems) {
            i.animOffset = 0;
        }
        // Switch row
        menu.currentItems = menu.items;

        menu.overlay = null;

        startGlowAnimation();
    }

    private void startGlowAnimation() {
        final DeselectListener self = this;
        if (menu.currentItems != null && menu.pendingItem != null) {
            // The items start drawn at this angle, the pending item's current position, and spread
            // out to their own angles.
            float endAngle = menu.pendingItem.startAngle + menu.pendingItem.animOffset;

            ValueAnimator alphaValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            alphaValueAnimator.addUpdateListener(new FadeUpdateListener(menu, menu.pendingItem, endAngle));
            alphaValueAnimator.setDuration(80);

            alphaValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (RadialItem i : self.menu.currentItems) {
                        i.animOffset = 0;
                    }

                    self.menu.isAnimating = false;
                    self.menu.pendingItem = null;
                    self.menu.activeItem = null;
                }
            });
            alphaValueAnimator.start();
        }
    }
}
