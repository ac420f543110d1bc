/*
 * Holds one menu entry: its view, an optional child row and overlay, and the angles and radii that
 * RadialMenuView's layout writes and that its drawing and hit testing read.
 */
package app.core;

import android.view.View;

import java.util.List;

public final class RadialItem {
    public final View view;
    public List<RadialItem> children;
    public RadialMenuView.Overlay subMenu;
    public boolean visible;

    float startAngle;
    float sweepAngle;

    float animOffset;
    private int level;
    boolean selected;

    int innerRadius;
    int outerRadius;

    public RadialItem(View view) {
        this.view = view;
        this.level = 1;
        this.visible = true;
        this.animOffset = animOffset;

        final float alpha = this.view != null ? this.view.getAlpha() : 1.0f;
        if (this.view != null) {
            this.view.setAlpha(alpha);
        }
    }
}
