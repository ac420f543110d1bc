/*
 * Animation listener that forwards events to a wrapped listener. When the animation ends, it posts
 * itself to the container, so the owner's moveToState for the fragment runs on a later pass of the
 * container's message queue instead of inside the animation callback.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

final class FragmentStateController$3 extends FragmentStateController.AnimationListenerWrapper implements Runnable {
    final FragmentStateController owner;
    final ViewGroup container;
    final Fragment fragment;

    FragmentStateController$3(FragmentStateController owner, Animation.AnimationListener listener, ViewGroup container, Fragment fragment) {
        super(listener);
        this.owner = owner;
        this.container = container;
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // Posting defers run() until the current animation callback has returned.
        this.container.post(this);
    }

    @Override
    public final void run() {
        // Nothing happens when the fragment's ﹳ() value is null.
        if (this.fragment.ﹳ() != null) {
            this.fragment.ˊ((View) null);
            this.owner.moveToState(this.fragment, this.fragment.ﾟ(), 0, 0, false);
        }
    }
}
