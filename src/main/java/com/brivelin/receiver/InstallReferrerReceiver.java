/*
 * Reads the install-referrer broadcast, URL-decodes its "referrer" extra, splits it into key/value
 * pairs and reports them to Mixpanel, both as super properties and as an "Install from campaign"
 * event. Pairs are split on raw "&" and "=" first, and on the still-encoded "%26" and "%3D"
 * otherwise. The whole decoded string is also sent under "full_referral". Every exception is
 * caught and logged, so a malformed referrer cannot crash the receiver.
 */
package com.brivelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String REFERRER_EXTRA = "referrer";
    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.hasExtra(REFERRER_EXTRA)) {
                // A null extra makes decode throw, which lands in the catch below; a string still
                // encoded after this single decode is handled by the "%26" branch.
                final String referrer = URLDecoder.decode(intent.getStringExtra(REFERRER_EXTRA), "UTF-8");

                Map<String, Object> properties;
                if (referrer.contains("&")) {
                    properties = extractReferralParameters(referrer, "&", "=");
                } else if (referrer.contains("%26")) {
                    properties = extractReferralParameters(referrer, "%26", "%3D");
                } else {
                    // A single pair such as "a=1" contains no separator, so it gets no parsed keys
                    // and is reported only through full_referral.
                    properties = new HashMap<String, Object>();
                }
                properties.put("full_referral", referrer);
                reportToMixpanel(context, properties);
            } else {
                // Without the extra the event is still tracked, with full_referral set to
                // "(undefined)" so these installs remain countable.
                Log.e(TAG, "No referrer found");
                MixpanelProvider.getAndroid(context).trackEvent("Install from campaign", "full_referral", "(undefined)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't track the install referrer", e);
        }
    }

    private Map<String, Object> extractReferralParameters(String fullReferrerLine, String and, String equals) {
        Map<String, Object> mixpanelProperties = new HashMap<>();
        // split takes a regex, but neither separator contains regex metacharacters, and trailing
        // empty pieces are dropped; "a=1&b" gives {a="1", b=""}.
        String[] referrerParameters = fullReferrerLine.split(and);
        for (String parameter : referrerParameters) {
            String key, value;
            if (parameter.contains(equals)) {
                // Only the first separator splits, so "k=a=b" gives key "k" and value "a=b"; a
                // repeated key keeps its last value.
                key = parameter.substring(0, parameter.indexOf(equals));
                value = parameter.substring(parameter.indexOf(equals) + equals.length());
            } else {
                key = parameter;
                value = "";
            }
            mixpanelProperties.put(key, value);
        }
        return mixpanelProperties;
    }

    private void reportToMixpanel(Context context, Map<String, Object> properties) {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            // Each pair is registered as a super property before the event is tracked, so the
            // campaign values also travel with later events.
            MixpanelProvider.getAndroid(context).addSuperProperty(property.getKey(), property.getValue());
        }
        MixpanelProvider.getAndroid(context).trackEvent("Install from campaign", properties);
    }

}
