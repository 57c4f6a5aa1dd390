/*
 * Expands or collapses one plan card's feature list and collapses every other card in the shared
 * list. Every card is first reset (list and hide trigger gone, show trigger unselected, overlay
 * set), then the clicked card's own views are set, so at most one list is open. The tag of each
 * card must be a SubscriptionEntryHolder.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.view.View;
import android.widget.RelativeLayout;

import com.brivelin.ui.UpgradePlanFragment.SubscriptionEntryHolder;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.List;

public final class DropDownButtonListener implements View.OnClickListener {

    private final List<RelativeLayout> subscriptionsWidgetsList;
    private final WeakReference<SubscriptionEntryHolder> planWidgetHolderRef;

    public DropDownButtonListener(List<RelativeLayout> subscriptionsWidgetsList, SubscriptionEntryHolder planWidgetHolder) {
        this.subscriptionsWidgetsList = subscriptionsWidgetsList;
        planWidgetHolderRef = new WeakReference<>(planWidgetHolder);
    }

    @Override
    public void onClick(View v) {
        SubscriptionEntryHolder planWidgetHolder = planWidgetHolderRef.get();
        View listView = planWidgetHolder.featuresList;
        v.setSelected(!v.isSelected());
        // isShown() is true only when the list and all its ancestors are visible, and it decides
        // whether this click collapses or expands.
        boolean shown = listView.isShown();

        int listViewVisibility;
        int closeListViewsVisibility;
        // Despite the names, listViewVisibility goes to this card's overlay, while
        // closeListViewsVisibility goes to its list, its hide trigger and every card's overlay.
        // Expanding puts overlays on all other cards and shows this list; collapsing hides every
        // overlay except this card's.
        if(shown) {
            listViewVisibility = View.VISIBLE;
            closeListViewsVisibility = View.GONE;
        } else {
            listViewVisibility = View.GONE;
            closeListViewsVisibility = View.VISIBLE;
            MixpanelProvider.getAndroid().trackEvent("upgrade_showfeatures_click",
                    "Plan", planWidgetHolder.subscriptionPlan.getId());
        }

        List<RelativeLayout> subscriptionPlansWidgets = subscriptionsWidgetsList;
        if (subscriptionPlansWidgets != null) {
            for (RelativeLayout subscriptionPlansWidget : subscriptionPlansWidgets) {
                SubscriptionEntryHolder holder = (SubscriptionEntryHolder) subscriptionPlansWidget.getTag();
                holder.overlayScreen.setVisibility(closeListViewsVisibility);
                holder.featuresList.setVisibility(View.GONE);
                holder.hideFeaturesTrigger.setVisibility(View.GONE);
                holder.showFeaturesTrigger.setSelected(false);
            }
        }
        planWidgetHolder.hideFeaturesTrigger.setVisibility(closeListViewsVisibility);
        planWidgetHolder.showFeaturesTrigger.setSelected(!shown);
        planWidgetHolder.overlayScreen.setVisibility(listViewVisibility);
        listView.setVisibility(closeListViewsVisibility);
    }
}
