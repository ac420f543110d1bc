/*
 * Ends the switch into a selected item's child row. When the converge animation finishes, the
 * menu's row is rebuilt with the item kept at its own slot and children filling the other slots.
 * The row is then laid out again and spread out from the item's angle over 80 ms. isAnimating is
 * cleared only when that spread ends.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

final class SelectListener extends AnimatorListenerAdapter {
    final RadialMenuView menu;

    private RadialItem item;

    SelectListener(RadialMenuView menu, RadialItem item) {
        this.menu = menu;
        this.item = item;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        for (RadialItem i : menu.currentItems) {
            i.animOffset = 0;
        }
        // Switch row
        menu.currentItems = new ArrayList<RadialItem>(menu.items.size());
        // si walks the children in order; for example, items [A, B, C] with B selected and
        // children [x, y] give [x, B, y]. children must hold at least items.size() − 1 entries.
        int si = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            if (menu.items.get(i) == item) {
                menu.currentItems.add(item);
            } else {
                menu.currentItems.add(item.children.get(si));
                si++;
            }
        }

        // Layout according to current attributes
        menu.layoutItems();

        startGlowAnimation();
    }

    private void startGlowAnimation() {
        final SelectListener self = this;
        if (menu.currentItems != null && item != null) {
            // animOffset is 0 here, so this is the item's freshly laid-out start angle, which
            // stays in the same slot as before.
            final float endAngle = item.startAngle + item.animOffset;

            ValueAnimator alphaValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            alphaValueAnimator.addUpdateListener(new FadeUpdateListener(menu, item, endAngle));
            alphaValueAnimator.setDuration(80);

            alphaValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (RadialItem i : self.menu.currentItems) {
                        i.animOffset = 0;
                    }
                    self.menu.isAnimating = false;
                }
            });
            alphaValueAnimator.start();
        }
    }
}
