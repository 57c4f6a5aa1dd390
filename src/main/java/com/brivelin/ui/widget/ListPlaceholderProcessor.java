/*
 * Base for objects that switch a list placeholder between empty and loading states. The view is
 * held weakly, so getPlaceholder returns null once it has been collected.
 */
package com.brivelin.ui.widget;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ListPlaceholderProcessor {
    private WeakReference<View> placeholderRef;

    public ListPlaceholderProcessor(final View placeholderView) {
        this.placeholderRef = new WeakReference<View>(placeholderView);

        // Runs before any subclass constructor body, so an override still sees that subclass's
        // fields unset.
        initialize();
    }

    public View getPlaceholder() {
        return placeholderRef.get();
    }

    public void initialize() {
        // No-op method
    }

    public abstract void empty();

    public abstract void loading();
}
