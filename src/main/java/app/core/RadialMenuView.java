/*
 * Draws a radial menu anchored at whichever side edge a press lands on, and follows the finger
 * until release. On ACTION_DOWN, onTouchEvent sets center and calls setOpen, which resets state,
 * lays the items out and fans them in. ACTION_MOVE converts the touch to polar form and hit tests
 * it. An item with children starts animateTo with SelectListener to swap in a child row, and a
 * return inside innerRadius uses DeselectListener to swap back. ACTION_UP clicks the chosen view.
 * Those listeners share currentItems, activeItem, pendingItem, overlay and isAnimating with this
 * view.
 */
package app.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telteno.ms.R;

import java.util.ArrayList;
import java.util.List;

public final class RadialMenuView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Top-level entries in insertion order; SelectListener uses their count and positions to build
     * a child row.
     */
    List<RadialItem> items;

    /**
     * The row that is drawn and hit tested: either items itself or a row built by SelectListener.
     * layoutItems and every animation iterate this list.
     */
    List<RadialItem> currentItems;

    /**
     * Set while a row switch animates. ACTION_MOVE returns early, and ACTION_UP and ACTION_CANCEL
     * keep the selection, while it is true. The listeners clear it.
     */
    boolean isAnimating;

    private int ringCount;

    /**
     * Item count per ring, indexed by level; only level indexes from 1 up are read, and addItem
     * counts only level 1.
     */
    private int[] ringItemCounts;

    private boolean isOpen;
    private boolean useBackground;

    private int innerRadius;

    private int ringWidth;

    /**
     * Width of the strip at each side edge where a press opens the menu. Comparing center.x with
     * it also tells which side the menu is on, which decides mirroring.
     */
    private int midX;

    /**
     * Subtracted from both ring radii in findItemAt, which shifts each item's hit band inward by
     * this amount.
     */
    private int touchRadius;

    private Drawable centerIcon;

    /**
     * Menu anchor: on ACTION_DOWN, x becomes 0 or getWidth() and y becomes the touch's y.
     */
    private Point center;

    private Paint itemPaint;

    private Paint disabledPaint;

    private Paint selectedPaint;

    /**
     * One sector outline shared by every item and rotated per item when drawn. layoutItems
     * rebuilds it for each ring, so the last ring laid out is the one used.
     */
    private Path sectorPath;

    private Controller controller;

    /**
     * Item under the finger; it is drawn on top and clicked on release.
     */
    RadialItem activeItem;

    /**
     * Item whose child row is shown or being switched in; when set, it is drawn above activeItem.
     */
    RadialItem pendingItem;

    /**
     * Submenu of the active item. It is drawn last and is offered each UP and MOVE event before
     * the items are handled.
     */
    Overlay overlay = null;

    public interface Controller {
        /**
         * Called on every open, after selection state is reset and before currentItems is restored
         * and laid out.
         */
        void onPrepare();

        boolean canOpen();
    }

    public interface Overlay {
        public interface Callback {
            void onFinished();
        }

        void setGeometry(int x, int y, boolean flip,
                         float anchorAngle, int height);

        /**
         * Returning true marks the event as consumed: a MOVE then only redraws, and an UP skips
         * the item click.
         */
        boolean handleTouch(MotionEvent event);

        void draw(Canvas canvas);
    }

    /**
     * Shared setup for every constructor. The radii and the edge width come from dimension
     * resources, truncated to whole pixels by the int casts.
     */
    private void init(Context context) {
        items = new ArrayList<RadialItem>();
        ringCount = 0;
        ringItemCounts = new int[5];

        final Resources resources = context.getResources();

        innerRadius = (int) resources.getDimension(R.dimen.menu_inner_radius);
        ringWidth = (int) resources.getDimension(R.dimen.menu_ring_width);
        midX = (int) resources.getDimension(R.dimen.menu_mid_x);
        touchRadius = (int) resources.getDimension(R.dimen.menu_touch_radius);

        isOpen = false;

        // A FrameLayout skips onDraw by default, so drawing must be enabled for the menu to appear
        // at all.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        center = new Point(0, 0);

        centerIcon = resources.getDrawable(R.drawable.download_circle_icon);

        itemPaint = new Paint();
        itemPaint.setColor(0xe02a96bc);
        itemPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(0xe0ff8800);
        selectedPaint.setAntiAlias(true);

        disabledPaint = new Paint();
        disabledPaint.setAntiAlias(true);
        disabledPaint.setColor(0xf01a5b73);
    }

    public RadialMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RadialMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadialMenuView(Context context) {
        super(context);
        init(context);
    }

    public final void setController(Controller controller) {
        this.controller = controller;
    }

    public final void setUseBackground(boolean value) {
        useBackground = value;
    }

    /**
     * Every added item goes into the single first ring, and ringCount becomes 1 on the first add.
     */
    public final void addItem(RadialItem item) {
        items.add(item);
        ringCount = Math.max(ringCount, 1);
        ringItemCounts[1]++;
    }

    /**
     * Opening resets selection and overlay, restores the top-level row, lays it out and starts a
     * 160 ms fan-in handled by onAnimationUpdate. Closing only clears isOpen, so onDraw draws
     * nothing. Either way a redraw is requested.
     */
    private void setOpen(boolean open) {
        isOpen = open;
        if (isOpen) {
            isAnimating = false;
            activeItem = null;
            pendingItem = null;
            overlay = null;
            controller.onPrepare();
            currentItems = items;
            for (RadialItem i : currentItems) {
                i.selected = false;

                if (i.view != null) {
                    i.view.setSelected(false);
                }
            }

            if (controller != null) {
                controller.canOpen();
            }

            layoutItems();

            ValueAnimator alphaValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            alphaValueAnimator.addUpdateListener(this);
            alphaValueAnimator.setDuration(160);
            alphaValueAnimator.start();
        }
        invalidate();
    }

    /**
     * Places each item of currentItems in a ring around center. The angles are radians measured
     * from straight up toward the open side. Each item's sweep is a fixed total divided by the
     * ring's item count, and its view is centred two thirds of the way across the ring at the
     * item's middle angle.
     */
    final void layoutItems() {
        // Each ring keeps 2 px clear at its inner and outer edges.
        int currentInnerRadius = innerRadius + 2;
        int currentOuterRadius = innerRadius
                + ringWidth - 2;

        for (int i = 0; i < ringCount; i++) {
            int level = i + 1;
            float sweep = 2.7488935f / ringItemCounts[level];
            // startAngle tracks the middle angle of the current item, beginning a π/16 margin past
            // straight up.
            float startAngle = (float) Math.PI / 16 + sweep / 2.0f;

            // The sweep is converted to degrees here; for example, a sweep of 0.5 rad is about
            // 28.65°, which gives 242.35.
            sectorPath = buildSectorPath(
                    (float) (270 - Math.toDegrees(sweep)) + 1, currentOuterRadius,
                    currentInnerRadius, center
            );
            for (RadialItem item : currentItems) {
                // Only the first ring positions items, and it takes every item in currentItems.
                if (1 == level) {
                    final View view = item.view;
                    if (view != null) {
                        view.measure(
                                view.getLayoutParams().width,
                                view.getLayoutParams().height
                        );

                        final int iconWidth = view.getMeasuredWidth();
                        final int iconHeight = view.getMeasuredHeight();
                        // Shift binds looser than minus, so this is 2 × (outer − inner) / 3 +
                        // inner. For example, radii 102 and 148 give 92 / 3 = 30, so r = 132.
                        final int r = (currentOuterRadius - currentInnerRadius << 1)
                                / 3 + currentInnerRadius;

                        final int layoutX = (int) (r * Math.sin(startAngle));
                        final int layoutY = center.y - (int) (r * Math.cos(startAngle)) -
                                iconHeight / 2;

                        // layoutX is added on the left side and subtracted on the right, so the
                        // icons always extend into the view from the anchoring edge.
                        int l = (center.x < midX)
                                ? center.x + layoutX - (iconWidth / 2)
                                : center.x - layoutX - (iconWidth / 2);
                        int t = layoutY;
                        int r2 = iconWidth + l;
                        int b = iconHeight + t;

                        view.layout(l, t, r2, b);
                    }

                    // The stored value is the leading edge, half a sweep before the middle, which
                    // is what drawItem and findItemAt expect.
                    item.startAngle = startAngle - sweep / 2.0f;
                    item.sweepAngle = sweep;
                    item.innerRadius = currentInnerRadius;
                    item.outerRadius = currentOuterRadius;
                    startAngle += sweep;
                }
            }
            currentInnerRadius += ringWidth;
            currentOuterRadius += ringWidth;
        }
    }

    @Override
    protected final void onDraw(android.graphics.Canvas canvas) {
        if (isOpen) {
            if (useBackground) {
                // The background icon ends at center.x. On the left side center.x is 0, and
                // mirroring about x = 0 moves the icon into view.
                int backgroundWidth = centerIcon.getIntrinsicWidth();
                int backgroundHeight = centerIcon.getIntrinsicHeight();
                int l = center.x - backgroundWidth;
                int t = center.y - (backgroundHeight / 2);
                int r = l + backgroundWidth;
                int b = t + backgroundHeight;
                centerIcon.setBounds(l, t, r, b);

                final int saveCount = canvas.save();
                boolean flipped = (center.x < midX);
                if (flipped) {
                    canvas.scale(-1.0f, 1.0f);
                }
                centerIcon.draw(canvas);
                canvas.restoreToCount(saveCount);
            }

            // The pending item takes precedence over the active one and is drawn after the rest,
            // so it stays on top.
            RadialItem topItem = activeItem;
            if (pendingItem != null) {
                topItem = pendingItem;
            }
            for (RadialItem item : currentItems) {
                if (item != topItem) {
                    drawItem(canvas, item);
                }
            }
            if (topItem != null) {
                drawItem(canvas, topItem);
            }
            if (overlay != null) {
                overlay.draw(canvas);
            }
        }
    }

    private void drawItem(Canvas canvas, RadialItem item) {
        // Items without a view are skipped entirely, sector included.
        if (item.view != null) {
            Paint paint = item.selected ? selectedPaint : itemPaint;
            // Items from a child row, which are not in items, use the disabled colour unless they
            // are selected.
            if (!items.contains(item)) {
                paint = item.selected ? selectedPaint : disabledPaint;
            }

            // Angle is mirrored when flip horizontally is true
            final int saveCount = canvas.save();
            boolean needFlipHorizontal = (center.x < midX);
            if (needFlipHorizontal) {
                canvas.scale(-1.0f, 1.0f);
            }

            float itemAngle = item.startAngle + item.animOffset;
            // The net rotation is −degrees(itemAngle) about center, which turns the upward sector
            // to the item's current angle. On the left side the mirror above reverses the turning
            // direction.
            canvas.rotate(
                    (float) (270 - Math.toDegrees(itemAngle)) - 270,
                    center.x, center.y
            );

            // Draw the sector
            canvas.drawPath(sectorPath, paint);

            canvas.restoreToCount(saveCount);

            // Draw the content
            View view = item.view;
            final int saveCount2 = canvas.save();
            final float l = view.getX();
            final float t = view.getY();
            // The view is drawn by hand at its laid-out position by translating to its x and y.
            canvas.translate(l, t);
            view.draw(canvas);
            canvas.restoreToCount(saveCount2);
        }
    }

    /**
     * Builds a ring sector hugging straight up, which is 270° on the canvas. The outer arc runs
     * from 269° back to degrees, the inner arc returns to 269°, and close joins them. With degrees
     * at 242.35, the arc spans 26.65°, which is 1° short of the item's sweep on each side and
     * leaves gaps between neighbours.
     */
    private static Path buildSectorPath(
            float degrees,
            int currentOuterRadius,
            int currentInnerRadius,
            Point center
    ) {

        final RectF rectOuter = new RectF(
                center.x - currentOuterRadius,
                center.y - currentOuterRadius,
                center.x + currentOuterRadius,
                center.y + currentOuterRadius
        );

        final RectF rectInner = new RectF(
                center.x - currentInnerRadius,
                center.y - currentInnerRadius,
                center.x + currentInnerRadius,
                center.y + currentInnerRadius
        );

        final Path path = new Path();
        // forceMoveTo true starts the contour at the outer arc, instead of drawing a line from the
        // path origin.
        path.arcTo(rectOuter, 269, degrees - 269, true);
        path.arcTo(rectInner, degrees, 269 - degrees);
        path.close();

        return path;
    }

    @Override
    public final boolean onTouchEvent(android.view.MotionEvent event) {
        final float x = event.getX(), y = event.getY();

        boolean consumed = false;
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The menu opens only when the press lands within midX of the left or right edge;
                // center snaps to that edge at the touch's y.
                if (x > getWidth() - midX || x < midX) {
                    int yp = (int) y;
                    if ((int) x < midX) {
                        center.x = 0;
                    } else {
                        center.x = getWidth();
                    }
                    center.y = yp;
                    setOpen(true);
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isOpen) {
                    boolean consumedOverlay = false;
                    if (overlay != null) {
                        consumedOverlay = overlay.handleTouch(event);
                    }

                    // The active item is read here because clearSelection sets activeItem to null.
                    final RadialItem selectedItem = activeItem;
                    if (!isAnimating) {
                        // Clear selection
                        clearSelection();
                    }

                    setOpen(false);
                    // The click fires unless the overlay took the event. Mid-animation it fires
                    // only for the item whose row is switching in, because clearSelection was
                    // skipped and pendingItem was kept.
                    if (!consumedOverlay && selectedItem != null && selectedItem.view != null &&
                            (selectedItem == pendingItem || !isAnimating)) {
                        selectedItem.view.performClick();
                    }

                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isOpen) {
                    setOpen(false);
                }

                if (!isAnimating) {
                    // Clear selection
                    clearSelection();

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while a row switch animates, so no new selection can start
                // mid-transition.
                if (isAnimating) {
                    break;
                }

                // polarPoint.x holds the angle from straight up toward the open side, and
                // polarPoint.y holds the distance from center. dx is negated on the left side so
                // that both sides share one angle convention.
                PointF polarPoint = new PointF();

                polarPoint.x = (float) (Math.PI / 2.0);
                float dx = center.x - x;
                if (center.x < midX) {
                    dx = -dx;
                }
                float dy = center.y - y;
                polarPoint.y = (float) Math.sqrt(dx * dx + dy * dy);

                // For example, center (1000, 500) and touch (900, 400) give dx 100, dy 100, a
                // distance of 141.4 and an angle of asin(0.707) = π/4. Below center the angle is
                // mirrored past π/2; level with center it stays π/2.
                if (dy > 0) {   // Mouse in upper-quarter
                    polarPoint.x = (float) Math.asin(dx / polarPoint.y);
                } else if (dy < 0) {    // Mouse in bottom-quarter
                    polarPoint.x = (float) (Math.PI - Math.asin(dx / polarPoint.y));
                }

                // Beyond the outermost ring plus 50 px of slack, the menu closes.
                int outerRadius = innerRadius + ringCount * ringWidth + 50;

                RadialItem item;

                boolean consumedOverlay = false;
                if (overlay != null) {
                    consumedOverlay = overlay.handleTouch(event);
                }
                if (consumedOverlay) {
                    invalidate();
                } else if (polarPoint.y < innerRadius) {
                    // Close
                    if (pendingItem != null) {
                        // The finger is back at the centre while a child row is shown: deselect,
                        // converge onto pendingItem, then DeselectListener restores the top-level
                        // row.
                        isAnimating = true;

                        if (activeItem != null) {
                            RadialItem i = activeItem;
                            i.selected = false;
                            if (i.view != null) {
                                i.view.setSelected(false);
                            }
                        }
                        animateTo(pendingItem, new DeselectListener(this));
                    } else if (!isAnimating) {
                        // Clear current row selection
                        clearSelection();

                        invalidate();
                    }
                } else if (polarPoint.y > outerRadius) {
                    // Dispatch back for cancellation
                    // Clear selection
                    clearSelection();

                    setOpen(false);
                    // The event is rewritten as ACTION_DOWN and handed to the parent's
                    // dispatchTouchEvent.
                    event.setAction(MotionEvent.ACTION_DOWN);
                    if (getParent() != null) {
                        ViewGroup vg = (ViewGroup) getParent();
                        vg.dispatchTouchEvent(event);
                    }
                } else if ((item = findItemAt(polarPoint)) != null) {
                    // Work happens only when the item under the finger changes, so moving within
                    // one sector plays the click sound once.
                    if (activeItem != item) {
                        if (activeItem != null) {
                            RadialItem i = activeItem;
                            i.selected = false;
                            if (i.view != null) {
                                i.view.setSelected(false);
                            }
                        }

                        if (item != null) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                            item.selected = true;
                            if (item.view != null) {
                                item.view.setSelected(true);
                            }

                            overlay = null;

                            activeItem = item;
                            // Items with children start a row switch: the others converge on the
                            // item, then SelectListener swaps in the children. pendingItem marks
                            // the item, so moving back onto it does not restart the switch.
                            if (activeItem != pendingItem &&
                                    activeItem.children != null) {
                                RadialItem localItem = activeItem;
                                isAnimating = true;

                                animateTo(localItem, new SelectListener(this, localItem));
                                pendingItem = item;
                            }
                        } else {
                            activeItem = null;
                        }

                        if (item != null && item.subMenu != null && item.view != null) {
                            // The overlay is anchored at the view's edge that faces into the
                            // screen: its right edge on the left side and its left edge on the
                            // right side.
                            int left = item.view.getLeft() + ((center.x < midX) ? item.view.getWidth() : 0);
                            int top = item.view.getTop();

                            overlay = item.visible ? item.subMenu : null;
                            if (overlay != null) {
                                overlay.setGeometry(left, top, center.x < midX,
                                        (item.startAngle + item.animOffset + item.sweepAngle) / 2.0f, getHeight());
                            }
                        }

                        invalidate();
                    }
                }
                break;
        }

        return consumed;
    }

    /**
     * Converges every other item onto the given item's current angle over 80 ms. Each frame sets
     * animOffset to fraction × (endAngle − startAngle), so at the end all items are drawn at
     * endAngle. The caller's listener then swaps rows. No animation starts when item or
     * currentItems is null.
     */
    private void animateTo(RadialItem item, Animator.AnimatorListener listener) {
        if (currentItems != null && item != null) {
            final float endAngle = item.startAngle + item.animOffset;

            ValueAnimator alphaValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            alphaValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float toAlpha = animation.getAnimatedFraction();
                    for (RadialItem i : currentItems) {
                        if (i != item) {
                            i.animOffset = toAlpha * (endAngle - i.startAngle);
                        }
                    }
                    invalidate();
                }
            });
            alphaValueAnimator.setDuration(80);

            alphaValueAnimator.addListener(listener);
            alphaValueAnimator.start();
        }
    }

    /**
     * Deselects the active item and, if a child row was shown, restores the top-level row without
     * animation. activeItem and overlay are cleared in every case.
     */
    private void clearSelection() {
        if (activeItem != null) {
            final RadialItem i = activeItem;
            i.selected = false;
            if (i.view != null) {
                i.view.setSelected(false);
            }
        }
        if (pendingItem != null) {
            pendingItem = null;
            currentItems = items;
        }
        activeItem = null;
        overlay = null;
    }

    /**
     * Returns the first item in currentItems whose shifted radius band and animated angle range
     * contain the point, or null. The bounds are strict, so a point exactly on a border matches
     * neither neighbour.
     */
    private RadialItem findItemAt(PointF polarPoint) {
        RadialItem selectedItem = null;
        for (RadialItem item : currentItems) {
            boolean selected =
                    (item.innerRadius - touchRadius) < polarPoint.y &&
                            (item.outerRadius - touchRadius) > polarPoint.y &&
                            (item.startAngle + item.animOffset) < polarPoint.x &&
                            (item.startAngle + item.animOffset + item.sweepAngle) > polarPoint.x;
            if (selected) {
                selectedItem = item;
                break;
            }
        }
        return selectedItem;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        for (RadialItem item : currentItems) {
            item.animOffset = (1.0f - animation.getAnimatedFraction())
                    * (-item.startAngle);
        }
        invalidate();
    }
}
