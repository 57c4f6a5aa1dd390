/*
 * Contract for an alert that alert-aware screens filter by type and by active and dismissed state,
 * rank against each other through compareTo, and serialize into fragment arguments for display.
 */
package com.brivelin.alert;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Resources;

import java.io.Serializable;
import java.util.List;

public interface Alert extends Comparable<Alert>, Serializable {
    AlertType getAlertType();

    String getMainText(Resources resources);

    String getActionText(Resources resources);

    boolean isStatic();

    boolean isActive();

    boolean isCompleted();

    boolean isInProgress();

    AlertPrecedence getPrecedence();

    String getId();

    boolean hasAction();

    Runnable getAction(Activity activityContext);

    List<IntentFilter> getRelatedBroadcasts();
}
