/*
 * Throws IllegalStateException when called on the main thread, so a store write cannot run there.
 */
package app.core;

import android.os.Looper;

/**
 * Guards store writes that must not run on the main thread.
 */
public final class ThreadChecker
{
    private ThreadChecker()
    {
    }

    public static void check()
    {
        // A thread without a looper gets null here, which never equals the main looper, so such a
        // thread passes.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("must not be called on the main thread");
    }
}
