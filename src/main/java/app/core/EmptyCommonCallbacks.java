/*
 * Binder callback stub whose onStatus ignores the code; subclasses override it.
 */
package app.core;

public class EmptyCommonCallbacks extends CommonCallbacks.CommonCallbacksStub {
    @Override
    public void onStatus(int statusCode) {
    }
}
