/*
 * Builds one instance of each alert, indexes them by id, and records which ids the user has
 * dismissed. getAll returns the full set, and getAllForType filters the indexed alerts by
 * AlertType. markAsDismissed and isDismissed share DISMISSED_ALERTS, which is kept in memory only
 * as long as this provider object.
 */
package com.brivelin.alert.impl;

import com.brivelin.BriveLinConfig;
import com.brivelin.alert.Alert;
import com.brivelin.alert.AlertType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlertProvider {

    /**
     * Field initializers run in declaration order, so this set is filled before ID_TO_ALERT below
     * iterates over it.
     */
    private final Set<Alert> ALL_ALERTS = new HashSet<Alert>() {

        {
            add(new CountdownEarlyAlert());
            add(new CountdownLateAlert());
            add(new CountdownLastDayAlert());
            add(new EmailDesktopUploaderAlert());

            add(new CapacityReachedLowAlert());
            add(new CapacityReachedMediumAlert());
            add(new CapacityReachedHighAlert());

            add(new TryForFreeAlert());

            add(new AirtelTryForFreeAlert());

            add(new SyncProgressAlert());
            add(new SyncCompletedAlert());

            add(new NoNetworkAlert());

            add(new ScanProgressAlert());

            add(new InviteFriendsAlert());

            add(new SyncGalleryAlert());

            add(new CouponAlert());


            // SyncStatusAlert is registered only when the backend configuration reports debug
            // services.
            if (BriveLinConfig.BACKEND.isDebugServices()) {
                add(new SyncStatusAlert());
            }

        }
    };

    /**
     * Two alerts with the same id would collapse here into whichever was put last.
     */
    private final Map<String, Alert> ID_TO_ALERT = new HashMap<String, Alert>() {

        private static final long serialVersionUID = 1L;

        {
            for (Alert alert : ALL_ALERTS) {
                put(alert.getId(), alert);
            }
        }
    };

    private final Set<String> DISMISSED_ALERTS = new HashSet<String>();

    public Collection<Alert> getAll() {
        // Returns the internal set itself, so a caller that modifies it changes what this provider
        // holds.
        return ALL_ALERTS;
    }

    public Collection<Alert> getAllForType(AlertType type) {
        Collection<Alert> alerts = new HashSet<Alert>();
        // Iterates the id map rather than ALL_ALERTS, so an alert whose id clashes with another is
        // left out here even though getAll still returns it.
        for (Alert alert : ID_TO_ALERT.values()) {
            if (alert.getAlertType().equals(type)) {
                alerts.add(alert);
            }
        }
        return alerts;
    }

    public boolean markAsDismissed(Alert alert) {
        // Returns false if the id was already dismissed; dismissal is keyed by id, not by
        // instance.
        return DISMISSED_ALERTS.add(alert.getId());
    }

    public boolean isDismissed(Alert alert) {
        return DISMISSED_ALERTS.contains(alert.getId());
    }
}
