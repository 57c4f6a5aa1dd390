/*
 * Hosts an UpgradePlanFragment in the content frame below an action bar with a back button, and
 * passes activity results and progress-dialog calls on to that fragment. The fragment is created
 * in onCreate, so the other overrides depend on onCreate having run first.
 */
package com.brivelin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.brivelin.lib.R;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * Wrapper around a {@link UpgradePlanFragment} that hosts it and forwards activity results to the
 * {@link UpgradePlanFragment}.
 *
 */
public class UpgradePlanActivity extends BaseAuthorizedActivity {

    private static final String TAG = UpgradePlanActivity.class.getSimpleName();

    /** The fragment hosted by this activity */
    private UpgradePlanFragment childFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        CharSequence title = getString(R.string.upgrade_plan);
        UiUtils.configureActionBarWithBackButton(getSupportActionBar(), title);

        // Kept in a field so that onActivityResult and the progress-dialog methods reach the same
        // instance that replace() installs.
        childFragment = new UpgradePlanFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, childFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // For an ActionActivity the case falls through to default, so the base class
                // handles Home instead.
                if (!ActionActivity.class.isInstance(this)) {
                    // Override the animation to make it look like a back
                    finish();
                    // Called right after finish() so that leaving uses the slide-from-left
                    // animation pair and looks like a back navigation.
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    handled = true;
                    break;
                }
                // else - fall-through and call base implementation
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With no fragment, the result is logged and reported to analytics. super is not called in
        // either branch.
        if(childFragment == null) {
            Log.e(TAG, "Our fragment is null, how come?");
            MixpanelProvider.getAndroid().trackNastyError("null_plan_fragment", "Child fragment is null, how come?");
        } else {
            Log.i(TAG, "Activity result, " + resultCode + ", forwarded to our fragment");
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showProgressDialog() {
        childFragment.showProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        childFragment.hideProgressDialog();
    }

}
