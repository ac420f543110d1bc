/*
 * Runnable that calls executePendingActions on the owning controller, so the controller's pending
 * work can be posted to run later.
 */
package app.core;

public final class FragmentStateController$4 implements Runnable {
    final FragmentStateController owner;

    FragmentStateController$4(FragmentStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.executePendingActions();
    }

    public FragmentStateController$4() {
        this(null);
    }
}
