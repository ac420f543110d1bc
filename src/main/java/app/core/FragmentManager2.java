/*
 * Abstract fragment manager surface covering transactions, lookup by id or tag, back-stack pops,
 * running pending actions, the saved-state check, dumping and lifecycle-callback registration.
 * Implementations supply each operation; only the nested callback class has bodies.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public abstract class FragmentManager2 {

    /**
     * Each hook has an empty default, so a listener overrides only the events it cares about.
     * onFragmentResumed also receives the manager that reported the event.
     */
    public static abstract class FragmentLifecycleCallbacks {
        public void onFragmentAttached(Fragment fragment) {
        }

        public void onFragmentDetached(Fragment fragment) {
        }

        public void onFragmentCreated(Fragment fragment) {
        }

        public void onFragmentResumed(FragmentManager2 fm, Fragment f) {
        }
    }

    public abstract void addLifecycleCallbacks(FragmentLifecycleCallbacks callbacks);

    public abstract FragmentTransaction beginTransaction();

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    public abstract boolean execPendingActions();

    public abstract Fragment findFragmentById(int id);

    public abstract Fragment findFragmentByTag(String tag);

    public abstract List<Fragment> getFragments();

    public abstract boolean isStateSaved();

    public abstract void popBackStackById(int id);

    public abstract boolean popBackStackNow();

    public abstract void removeLifecycleCallbacks(FragmentLifecycleCallbacks callbacks);
}
