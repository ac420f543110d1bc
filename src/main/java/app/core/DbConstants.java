/*
 * Holds two public string constants, both assigned null in the static initializer.
 */
package app.core;

public final class DbConstants {
    public static final String KEY_FIRST;
    public static final String KEY_SECOND;

    static {
        KEY_FIRST = null;
        KEY_SECOND = null;
    }
}
