/*
 * Draws a strip of equal cells, one per open tab, next to the radial menu, and maps a touch-up
 * inside the strip to a tab. setGeometry sets the bounds from the menu's anchor point. draw and
 * handleTouch read the live tab count from the TabManager to size the cells. A selection is kept
 * locally for highlighting, passed to the listener and applied through TabManager.selectTab.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A row of cells, one per tab, drawn over the radial menu; touching a cell selects that tab.
 */
public final class TabStripView implements RadialMenuView.Overlay {
    public interface SelectionListener {
        void setSelectedPosition(int position);
    }

    private final TabManager tabManager;
    private final SelectionListener listener;
    private final Paint cellPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final RectF bounds = new RectF();
    private int selected = -1;

    public TabStripView(TabManager tabManager, SelectionListener listener) {
        this.tabManager = tabManager;
        this.listener = listener;
        cellPaint.setColor(0xe02a96bc);
        selectedPaint.setColor(0xe0ff8800);
    }

    public final void selectPosition(int position) {
        this.selected = position;
        listener.setSelectedPosition(position);
    }

    @Override
    public final void setGeometry(int x, int y, boolean flip, float anchorAngle, int height) {
        // Cells are square: with 3 tabs and height 50, the strip is 150 wide, and an empty list
        // still gets one cell. flip extends the strip to the left of x instead of to the right.
        int width = Math.max(1, tabManager.getTabs().size()) * height;
        bounds.set(flip ? x - width : x, y - height, flip ? x : x + width, y);
    }

    private float cellWidth() {
        return bounds.width() / Math.max(1, tabManager.getTabs().size());
    }

    @Override
    public final boolean handleTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || !bounds.contains(event.getX(), event.getY())) {
            return false;
        }
        // For example, with left 100 and cell width 50, a touch at x 180 gives (180 - 100) / 50 =
        // 1, the second tab.
        int position = (int) ((event.getX() - bounds.left) / cellWidth());
        // The tab count can have dropped since the bounds were set. A cell past the last tab then
        // selects nothing, but the touch is still consumed.
        if (position < tabManager.getTabs().size()) {
            selectPosition(position);
            tabManager.selectTab(tabManager.getTabs().get(position));
        }
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        float width = cellWidth();
        for (int i = 0; i < tabManager.getTabs().size(); i++) {
            // One pixel is taken from each side of a cell to leave a gap between neighbours; the
            // selected cell is drawn with the other paint.
            canvas.drawRect(bounds.left + i * width + 1, bounds.top, bounds.left + (i + 1) * width - 1, bounds.bottom, i == selected ? selectedPaint : cellPaint);
        }
    }
}
