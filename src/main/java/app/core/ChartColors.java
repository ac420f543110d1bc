/*
 * Stateless helper; toColorList boxes each int into a new list of the same size and order.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Color helpers of the bar chart.
 */
public final class ChartColors {
    private ChartColors() {
    }

    public static List<Integer> toColorList(int[] colors) {
        List<Integer> list = new ArrayList<>(colors.length);
        for (int color : colors) {
            list.add(color);
        }
        return list;
    }
}
