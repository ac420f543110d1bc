/*
 * Animator listener that, when its animator ends, finishes the fragment's view transition on the
 * container and then, under one condition, calls the owner's moveToState for the fragment.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

final class FragmentStateController$2 extends AnimatorListenerAdapter {
    final FragmentStateController owner;
    final ViewGroup container;
    final View view;
    final Fragment fragment;

    FragmentStateController$2(FragmentStateController owner, ViewGroup container, View view, Fragment fragment) {
        this.owner = owner;
        this.container = container;
        this.view = view;
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // endViewTransition runs before the indexOfChild check below, which then tests whether the
        // view is still a child of the container.
        this.container.endViewTransition(this.view);
        animator = this.fragment.ʹ();
        this.fragment.ˋ((Animator) null);
        // moveToState is called only when the fragment returned a non-null animator before the
        // null call above and the view is no longer in the container.
        if (animator != null && this.container.indexOfChild(this.view) < 0) {
            this.owner.moveToState(this.fragment, this.fragment.ﾟ(), 0, 0, false);
        }
    }
}
