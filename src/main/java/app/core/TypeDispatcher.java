/*
 * Routes a crash report by its source type: JAVA goes to the Java handler and NATIVE to the native
 * handler, and only these two types return true.
 */
package app.core;

final class TypeDispatcher implements Dispatcher {
  private final JavaEventHandler javaHandler;
  private final NativeEventHandler nativeHandler;

  public TypeDispatcher(JavaEventHandler javaHandler, NativeEventHandler nativeHandler) {
    this.javaHandler = javaHandler;
    this.nativeHandler = nativeHandler;
  }

  @Override public final boolean dispatch(CrashReport event) {
    boolean res = false;
    switch (event.source.getType()) {
      case JAVA:
        res = true;
        javaHandler.dispatch(event);
        break;
      case NATIVE:
        res = true;
        nativeHandler.dispatch(event);
        break;
      // Any other type is passed to no handler and leaves the result false.
      default:
    }
    return res;
  }
}
