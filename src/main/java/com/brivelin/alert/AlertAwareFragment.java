/*
 * Base fragment that shows, for each alert type, one alert chosen from the shared alert provider
 * and keeps that choice current. On resume it picks, per type, the highest-ranked alert that is
 * active and not dismissed and shows it in a child AlertFragment tagged with the alert id. If no
 * alert of a type qualifies, it removes that type's fragments. It then registers one receiver per
 * intent filter each alert asks for, plus a local receiver for the alert-closed broadcast, and
 * each of these re-runs the selection when it fires. On pause every one of those receivers is
 * unregistered, so onResume and onPause must stay paired.
 */
package com.brivelin.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivelin.alert.impl.AlertProvider;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A fragment that is capable of displaying alerts in an optional alert view.
 * Implementers support displaying alert fragments by implementing
 * {@link AlertAwareFragment#getTopBarAlertLayoutContainer()} and optionally
 * {@link AlertAwareFragment#getBottomBarAlertLayoutContainer()}, which return the layout ID
 * in the fragment that is the parent of the alert fragments added.
 * <p/>
 * Alerts are refreshed and broadcasts registered in {@link AlertAwareFragment#onResume()},
 * and the broadcasts are unregistered in {@link AlertAwareFragment#onPause()}.
 **/
public abstract class AlertAwareFragment extends SherlockFragment {

    private static final String TAG = AlertAwareFragment.class.getSimpleName();

    /**
     * Receivers registered on the application context during onResume, kept so onPause can
     * unregister each one and then emptied so the next resume starts from none.
     */
    private final Set<BroadcastReceiver> registeredBroadcasts = new HashSet<BroadcastReceiver>();

    /**
     * Returns the layout-id of the frame layout that top-bar alerts should be displayed on.
     */
    protected abstract int getTopBarAlertLayoutContainer();

    /**
     * Returns the layout-id of the frame layout that bottom-bar alerts should be displayed on.
     * <p/>
     * If this method is not overridden, bottom-bar alerts are rendered in the same location
     * as top-bar alerts.
     */
    protected int getBottomBarAlertLayoutContainer() {
        // Both types share one container unless a subclass overrides this. Types are handled
        // TOP_BAR first, so showing a bottom alert then replaces the top alert's fragment.
        return getTopBarAlertLayoutContainer();
    }

    @Override
    public void onPause() {
        unregisterFromBroadcasts();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from selection or registration is logged and reported rather than
        // propagated. If selection throws, registration is skipped for this resume.
        try {
            updateActiveAlerts();
            registerToBroadcasts();
        } catch (Exception e) {
            Log.e(TAG, "Failed to compute or display some alert", e);
            MixpanelProvider.getAndroid().trackNastyError("failed_to_compute_alert", e
                    .getMessage());
        }
    }

    /**
     * Types are walked in enum order, TOP_BAR then BOTTOM_BAR. A commit here can throw
     * IllegalStateException once the fragment's state is saved, and the receivers below catch it.
     */
    private void updateActiveAlerts() {
        // For each alert type, display the highest priority active alert, or clear the layout if none
        for (AlertType alertType : AlertType.values()) {
            Alert alert = pickAlertOfType(alertType);
            if (alert != null) {
                Log.i(TAG, "Display the alert " + alert);
                refreshAlertFragment(alert);
            } else {
                Log.d(TAG, "No alerts of type " + alertType);
                clearFragmentLayout(alertType);
            }
        }
    }

    /**
     * Returns null when no alert passes the filter, and the caller then clears that type's layout.
     */
    private Alert pickAlertOfType(AlertType alertType) {
        Set<Alert> activeAlerts = new HashSet<Alert>();
        AlertProvider alertProvider = BriveLinCentral.getInstance().getAlertProvider();

        for (Alert alert : alertProvider.getAllForType(alertType)) {
            // Dismissal wins over activity: a dismissed alert is skipped even when isActive is
            // true.
            if (alertProvider.isDismissed(alert)) {
                Log.v(TAG, "The alert " + alert + " is dismissed");
                continue;
            } else if (alert.isActive()) {
                activeAlerts.add(alert);
            }
        }

        Alert alertToDisplay = pickHighestPriority(activeAlerts);

        Log.v(TAG, "The highest priority alert of type " + alertType + " out of the " +
                activeAlerts.size() + " active alerts is " + alertToDisplay);
        return alertToDisplay;
    }

    /**
     * Linear scan keeping the alert that compares greatest; empty input returns null. On a tie the
     * later alert in iteration order replaces the pick, and because the input is a HashSet that
     * order is not fixed. Example: if B ranks above A and C equals B, visiting A, B, C ends on C.
     */
    private Alert pickHighestPriority(Collection<Alert> activeAlerts) {
        Alert mostImportant = null;
        for (Alert alert : activeAlerts) {
            if (mostImportant == null) {
                mostImportant = alert;
            } else if (alert.compareTo(mostImportant) > 0) {
                mostImportant = alert;
            } else if (alert.compareTo(mostImportant) == 0) {
                mostImportant = alert;
            }
        }
        return mostImportant;
    }

    /**
     * A static alert already on screen, found by its id tag, is left alone. Any other alert gets a
     * fresh fragment every time this runs, for example on each resume or broadcast.
     */
    private void refreshAlertFragment(Alert alert) {
        FragmentManager fragmentManager = getChildFragmentManager();
        AlertFragment alertFragment = (AlertFragment) fragmentManager.findFragmentByTag(alert.getId());

        boolean isAlertExists = alertFragment != null;
        boolean isDisplayOnce = alert.isStatic();

        if (!isAlertExists || !isDisplayOnce) {
            displayAlert(alert);
        }
    }

    private void displayAlert(Alert alert) {
        // Only top-bar displays are reported as in-app message views.
        if (AlertType.TOP_BAR.equals(alert.getAlertType())) {
            displayAlertFragment(alert, getTopBarAlertLayoutContainer());
            trackDisplayInMixpanel(alert);
        } else if (AlertType.BOTTOM_BAR.equals(alert.getAlertType())) {
            displayAlertFragment(alert, getBottomBarAlertLayoutContainer());
        } else {
            Log.e(TAG, "Can't display the alert " + alert + ": the type " + alert.getAlertType()
                    + " is not implemented");
        }
    }

    /**
     * Removes any alert fragment of the given type
     */
    private void clearFragmentLayout(AlertType alertType) {
        // Removal is by tag, so only fragments tagged with the id of some alert of this type are
        // removed. A null collection means there is nothing to remove.
        AlertProvider alertProvider = BriveLinCentral.getInstance().getAlertProvider();
        Collection<Alert> alerts = alertProvider.getAllForType(alertType);

        if (alerts != null) {
            clearFragmentLayout(alerts);
        }
    }

    private void displayAlertFragment(Alert alert, int layoutContainer) {
        AlertFragment alertFragment = AlertFragment.newInstance(alert);

        // replace removes every fragment already in the container. The new one is tagged with the
        // alert id so later lookups by id find it.
        getChildFragmentManager()
                .beginTransaction()
                .replace(layoutContainer, alertFragment, alert.getId())
                .commit();
    }

    /**
     * All removals go into one transaction, which is committed even when no tagged fragment was
     * found.
     */
    private void clearFragmentLayout(Collection<Alert> allAlerts) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction =
                fragmentManager.beginTransaction();
        for (Alert alert : allAlerts) {
            Fragment fragment = fragmentManager.findFragmentByTag(alert.getId());
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }

        transaction.commit();
    }

    private void registerToBroadcasts() {
        // Register to relevant broadcasts

        Context context = getActivity().getApplicationContext();


        AlertProvider alertProvider = BriveLinCentral.getInstance().getAlertProvider();
        Collection<Alert> allAlerts = alertProvider.getAll();
        for (Alert alert : allAlerts) {
            // One receiver per filter, each tied to its alert, so an alert with two filters gets
            // two receivers. All are registered on the application context and must be released in
            // onPause.
            for (IntentFilter intentFilter : alert.getRelatedBroadcasts()) {
                Log.v(TAG, "Registered for intent " +
                        ((intentFilter.countActions() > 0) ? intentFilter.getAction(0) : intentFilter) +
                        ", as requested by the alert " + alert);

                BroadcastReceiverExtension receiver = new BroadcastReceiverExtension(alert);

                context.registerReceiver(receiver, intentFilter);
                registeredBroadcasts.add(receiver);
            }
        }

        // Hears the broadcast AlertFragment sends after a user dismisses an alert.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                localBroadcastReceiver,
                new IntentFilter(AlertFragment.ALERT_FRAGMENT_CLOSED)
        );
    }

    private void unregisterFromBroadcasts() {
        Context context = getActivity().getApplicationContext();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The error is logged and the loop goes on, so the remaining receivers are
        // still released.
        for (BroadcastReceiver broadcastReceiver : registeredBroadcasts) {
            try {
                context.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to unregister the broadcast receiver " + broadcastReceiver, e);
            }
        }

        registeredBroadcasts.clear();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
    }

    private void removeAlert(Alert alert) {
        FragmentManager fragmentManager = getChildFragmentManager();

        AlertFragment fragment = (AlertFragment) fragmentManager.findFragmentByTag(alert.getId());
        // The fragment might be missing
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    private void trackDisplayInMixpanel(Alert alert) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("in_app_message_id", alert.getId());
        MixpanelProvider.getAndroid(getActivity()).trackEvent("in_app_message_display", parameters);
    }

    /**
     * Recomputes the alerts after one is closed. An IllegalStateException from committing after
     * the state is saved is swallowed, and that update is skipped.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            try {
                updateActiveAlerts();
            } catch (IllegalStateException ignore) {
            }
        }
    };

    /**
     * A broadcast receiver dedicated to a single alert.
     */
    private final class BroadcastReceiverExtension extends BroadcastReceiver {

        private final Alert alert;

        BroadcastReceiverExtension(Alert alert) {
            this.alert = alert;
        }

        /**
         * An alert that has gone inactive has its fragment removed directly. All types are then
         * recomputed so another alert can take its place.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!alert.isActive()) {
                    removeAlert(alert);
                }
                updateActiveAlerts();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Can't display alert " + alert + " at the moment due to the fragment state");
            }
        }
    }

}
