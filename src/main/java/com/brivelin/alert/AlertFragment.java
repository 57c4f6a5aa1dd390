/*
 * Fragment that renders a single alert held in its arguments, using the layout creator of the
 * alert's type. On user dismissal it removes itself. It then marks the alert dismissed in the
 * shared provider and sends a local broadcast that makes the parent alert-aware fragment recompute
 * its alerts.
 */
package com.brivelin.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivelin.alert.impl.AlertLayoutCreator;
import com.brivelin.alert.impl.AlertProvider;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.HashMap;
import java.util.Map;

public class AlertFragment extends SherlockFragment {

    public static final String ALERT_FRAGMENT_CLOSED =
            "com.brivelin.android.ALERT_FRAGMENT_CLOSED";

    private static final String ARGUMENT_SERIALIZABLE_ALERT_TYPE =
            "ARGUMENT_SERIALIZABLE_ALERT_TYPE";


    /**
     * The whole alert is stored as a Serializable argument, which lets the view be rebuilt from
     * the bundle when the fragment is recreated.
     */
    public static AlertFragment newInstance(Alert alert) {
        AlertFragment fragment = new AlertFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_SERIALIZABLE_ALERT_TYPE, alert);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // With no arguments there is no alert to render, so no view is created.
        if (arguments == null) {
            return null;
        }

        Alert alert = (Alert) arguments.getSerializable(ARGUMENT_SERIALIZABLE_ALERT_TYPE);

        AlertLayoutCreator layoutCreator = alert.getAlertType().getLayoutCreator();
        return layoutCreator.createLayout(alert, inflater, this);
    }

    /**
     * Needs a parent fragment, because removal goes through the parent's child manager by the
     * alert id tag. Marking the alert dismissed keeps it out of later selection, and the broadcast
     * then lets the parent pick a replacement.
     */
    public void dismiss(Alert alert) {
        Fragment fragment = getParentFragment();
        FragmentManager childFragmentManager = fragment.getChildFragmentManager();

        Fragment alertFragment = childFragmentManager.findFragmentByTag(alert.getId());
        childFragmentManager
                .beginTransaction()
                .remove(alertFragment)
                .commit();

        AlertProvider alertProvider = BriveLinCentral.getInstance().getAlertProvider();
        alertProvider.markAsDismissed(alert);

        Utils.sendLocalBroadcast(BriveLinApplication.getInstance(), ALERT_FRAGMENT_CLOSED);
    }

    /**
     * Does the same as dismiss and also reports the dismissal; dismiss alone reports nothing.
     */
    public void cancel(Alert alert) {
        dismiss(alert);
        trackDismissInMixpanel(alert);
    }

    private void trackDismissInMixpanel(Alert alert) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("in_app_message_id", alert.getId());
        MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("in_app_message_dismiss", parameters);
    }
}
