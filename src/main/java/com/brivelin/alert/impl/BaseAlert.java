/*
 * Supplies defaults shared by the alerts: a do-nothing action, ordering by precedence and a short
 * text description.
 */
package com.brivelin.alert.impl;

import android.app.Activity;
import android.content.res.Resources;

import com.brivelin.alert.Alert;

abstract class BaseAlert implements Alert {

    private static final long serialVersionUID = 1L;

    /**
     * Placeholder text; alerts with an action are expected to override this method.
     */
    @Override
    public String getActionText(Resources resources) {
        return "(no action)";
    }

    @Override
    public Runnable getAction(final Activity callingActivity) {
        // The returned Runnable does nothing, so callers can always run the action without a null
        // check.
        return new Runnable() {

            @Override
            public void run() {
            }
        };
    }

    @Override
    public int compareTo(Alert another) {
        // Delegates to AlertPrecedence's own ordering, so sorting alerts groups them by
        // precedence.
        return getPrecedence().compareTo(another.getPrecedence());
    }

    @Override
    public String toString() {
        // String.valueOf turns a null id into "null" instead of throwing; the type and precedence
        // follow in parentheses.
        return new StringBuilder(String.valueOf(getId())).append(" (").append(getAlertType())
                .append(", ").append(getPrecedence()).append(")").toString();
    }

}
