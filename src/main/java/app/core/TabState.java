/*
 * Holds the open tabs and the current index. Both are public and mutable and are shared by
 * reference with every user of the tab manager.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The open tabs and the index of the one on show (-1: none).
 */
public final class TabState {
    public final List<Tab> tabs = new ArrayList<>();
    public int currentIndex = -1;
}
