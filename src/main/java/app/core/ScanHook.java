/*
 * Base class whose onEvent does nothing unless a subclass overrides it.
 */
package app.core;

public abstract class ScanHook {
    public void onEvent() {
    }
}
