/*
 * Handles the backend's user-data reply by chaining several steps. It parses the Skeleton and
 * stores it globally, writes the reply's sources to the content provider and then requests labels.
 * After labels succeed it requests account types. Only when the plans arrive does it call
 * onDoneCollecting, which subclasses override. Failures of the label and plan requests are routed
 * to this handler's onFailure. The order matters: each later step reads the user id and token that
 * updateSkeleton stored.
 */
package com.brivelin.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.authentication.Authenticator;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBUtils;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Source;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;
import com.brivelin.utils.mixpanel.Mixpanel;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.ArrayList;
import java.util.List;

public class CollectUserDataResponseHandler extends BackendResponseHandler {

    @Override
    public void onSuccess(JsonElement response) {
        final Skeleton data = updateSkeleton(response);

        // data is null when updateSkeleton caught an IllegalArgumentException; both cases end the
        // chain through onFailure before any database write.
        if (data == null || !data.isValid()) {
            Exception e = new Exception("NULL data object or user object after a " +
                    "successful request to backend");
            onFailure(e);
            return;
        }

        // Sources come from the "sources" member of this same reply, not from a separate request.
        List<Source> sources = Source.fromJsonAsList(response.getAsJsonObject().get("sources"));
        updateSourcesInDb(data.user.userId, sources);

        // make sure we have the statistics for this user
        DBUtils.createStatisticTableRowsForUserIfNotExists(data.user.userId);

        // Hands off to onCompleteLabelsHandler, which continues with the plans request.
        BriveLinRestClient.retrieveLabelsList(data.user.userId, onCompleteLabelsHandler);
    }

    private Skeleton updateSkeleton(JsonElement response) {
        Skeleton d;
        Gson gson = new Gson();
        d = gson.fromJson(response, Skeleton.class);
        Mixpanel mixpanel = MixpanelProvider.getAndroid(
                BriveLinApplication.getInstance().getApplicationContext()
        );

        try {
            // The account manager is updated only when the reply carries a user.
            if (d.user != null) {
                Context appContext = BriveLinApplication.getInstance().getApplicationContext();
                Authenticator.updateAccountSyncManager(d.user.email, d.accessToken, appContext);
            }

            // Stored before the subscription check, so a failure after this point leaves the new
            // data in BriveLinCentral even though null is returned.
            BriveLinCentral.setData(d);
            // A user without a subscription is valid (the current plan falls back), so it only
            // leaves the category unset.
            if (d.user.subscription != null) {
                mixpanel.addSuperProperty("account_category_id", d.user.subscription.getAccountCategory());
            }
        } catch (IllegalArgumentException e) {
            // The report includes the Skeleton's toString and the calling frame, taken from a
            // fresh Throwable's stack; returning null makes onSuccess fail.
            mixpanel.trackNastyError("items_info_is_null", "Sceleton is " + d.toString() + "; attempted from " + new Throwable().getStackTrace()[0]);
            d = null;
        }

        return d;
    }

    private void updateSourcesInDb(long userId, List<Source> sources) {
        // One insert operation per source, all applied in a single applyBatch call; an empty list
        // gives an empty batch.
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        for (Source source : sources) {
            batch.add(source.insertOperation(userId));
        }

        try {
            ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();
            contentResolver.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
            // Both the items and the sources update URIs are notified, with syncToNetwork false,
            // so no sync is requested.
            contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
            contentResolver.notifyChange(BriveLinContract.Sources.CONTENT_URI_UPDATE, null, false);
        } catch (RemoteException e) {
            // Checked batch errors are rethrown unchecked and leave onSuccess directly instead of
            // going through onFailure.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Extends the label list handler so labels are stored by its onSuccess, then continues the
     * chain; a failure reaches both its own handling and the outer onFailure.
     */
    private final LabelListResponseHandler onCompleteLabelsHandler = new LabelListResponseHandler() {
        @Override
        public void onSuccess(JsonElement response) {
            super.onSuccess(response);
            BriveLinRestClient.getAccountTypes(onCompletePlansHandler);
        }

        @Override
        public void onFailure(Throwable failure) {
            super.onFailure(failure);
            CollectUserDataResponseHandler.this.onFailure(failure);
        }
    };

    private final BackendResponseHandler onCompletePlansHandler = new BackendResponseHandler() {
        @Override
        public void onSuccess(JsonElement response) {
            // Plans are stored before onDoneCollecting, so overriding code can already read them.
            ArrayList<SubscriptionPlan> plans = SubscriptionPlan.parseList(response);
            BriveLinCentral.getInstance().setSubscriptionPlans(plans);
            onDoneCollecting();
        }

        @Override
        public void onFailure(Throwable failure) {
            super.onFailure(failure);
            CollectUserDataResponseHandler.this.onFailure(failure);
        }
    };

    /**
     * Default does nothing; AuthResponseHandler overrides it to finish the login.
     */
    protected void onDoneCollecting() {
    }
}
