/*
 * Maps integer codes to app categories through a SparseArray filled once when the enum class
 * initializes, and fromCode falls back to Unknown for any code that no constant declares.
 */
package app.core;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AppCategory {
    Unknown(0),
    Games(1),
    Tools(2),
    Adult(3);

    private static final SparseArray<AppCategory> byCode = new SparseArray<>();

    final int code;

    AppCategory(final int code) {

        this.code = code;
    }

    /**
     * For example, fromCode(2) finds Tools in the array, while fromCode(7) finds no entry and
     * returns Unknown.
     */
    public static AppCategory fromCode(final int code) {

        final AppCategory category = byCode.get(code);

        return category == null ? Unknown : category;
    }

    static {
        final Map<String, AppCategory> lookup = new HashMap<>();

        for (final AppCategory s : EnumSet.allOf(AppCategory.class)) {

            lookup.put(s.toString(), s);
        }

        for (final AppCategory g : AppCategory.values()) {

            byCode.put(g.code, g);
        }
    }
}
