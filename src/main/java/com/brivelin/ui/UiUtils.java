package com.brivelin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.core.CoreResponseReceiver;
import com.brivelin.lib.R;
import com.brivelin.model.BillingMode;
import com.brivelin.model.Label;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.SwitchToTrialHandler;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for action bars, one-button dialogs, label sharing, cover image caching and price
 * text; every method is static and the class holds no state.
 */
public class UiUtils {

    private static final String TAG = UiUtils.class.getSimpleName();

    /** Handy matcher for prices, try to find currency and a price with optional decimals in a string. */
    private static final Pattern PRICE_PATTERN = Pattern.compile("^(\\D*)(\\d+|\\d+\\.\\d+)(\\D*)$");

    /**
     * Very simple utility to configure an {@link ActionBar} by setting up the Back navigation button
     * and a title using a TextView inside the Action Bar.
     *
     * @param actionBar the action bar to configure.
     * @param barTitle the text title to show.
     */
    public static void configureActionBarWithBackButton(ActionBar actionBar, CharSequence barTitle) {

        // Only the custom view is shown, so the default title is replaced by the layout set below.
        int options = ActionBar.DISPLAY_SHOW_CUSTOM;

        actionBar.setDisplayOptions(options);

        // This sets the menu icon; the setIcon call further down overrides it with the back
        // selector, so keep that call after this one.
        UiUtils.commonConfigWithHomeButton(actionBar);

        actionBar.setCustomView(R.layout.actionbar_title_center);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setIcon(R.drawable.actionbar_back_selector);
        View customView = actionBar.getCustomView();
        // Relies on the layout set above having an action_title_text view of type PFTextView, or
        // the cast fails.
        PFTextView textView = (PFTextView) customView.findViewById(R.id.action_title_text);
        textView.setText(barTitle);

    }

    /**
     * Very simple utility to configure an {@link ActionBar} by setting up the Menu (hamburger) button
     * and a title.
     *
     * @param actionBar the action bar to configure.
     * @param barTitle the text title to show.
     */
    private static void configureActionBarWithMenuButton(ActionBar actionBar, String barTitle) {

        // Same setup as the back-button variant but with the single-title layout and the menu icon
        // left as is.
        int options = ActionBar.DISPLAY_SHOW_CUSTOM;

        actionBar.setDisplayOptions(options);
        UiUtils.commonConfigWithHomeButton(actionBar);

        actionBar.setCustomView(R.layout.actionbar_title_single);

        actionBar.setHomeButtonEnabled(true);

        View customView = actionBar.getCustomView();
        PFTextView textView = (PFTextView) customView.findViewById(R.id.action_title_text);
        textView.setText(barTitle);

    }

    /**
     * Common configuration of an actionbar where we've `show home` button ie menu.
     */
    private static void commonConfigWithHomeButton(ActionBar actionBar) {
        // Shared by both action bar configurators; callers that want another icon must call
        // setIcon after this.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_action_menu_icon);
    }

    /**
     * Switch to trial and show dialog on success.
     *
     * @param callingActivity the activity on which we'll be displaying the dialog.
     * @param onSuccessRunnable a callback to be executed after displaying the dialog.
     * @param onFailRunnable a callback to be executed after if failed to switch to trial.
     */
    public static void switchToTrialAndShowDialog(
            final Activity callingActivity,
            final Runnable onSuccessRunnable,
            final Runnable onFailRunnable) {

        // The dialog is built now but shown only after the switch succeeds; its button just
        // dismisses it.
        Dialog dialog = UiUtils.createDialog(callingActivity, R.string.start_premium_trial_success_dialog_title,
                R.string.start_premium_trial_success_dialog_body, R.string.ui_ok_button, null);

        // Magic method switches subscription, shows result dialog, and calls either the success or failure runnables.
        UiUtils.switchToTrialAndShowDialog(callingActivity, dialog, onSuccessRunnable, onFailRunnable);
    }

    /**
     * Switch to trial and present a dialog, must provide a dialog so we can
     * customize the view.
     *
     * @param callingActivity the activity on which we'll be displaying the dialog.
     * @param dialog the dialog that will show.
     * @param onSuccessRunnable a callback to be executed after displaying the dialog.
     * @param onFailRunnable a callback to be executed after if failed to switch to trial.
     */
    public static void switchToTrialAndShowDialog(
            final Activity callingActivity,
            final Dialog dialog,
            final Runnable onSuccessRunnable,
            final Runnable onFailRunnable) {

        // Not cancelable, so the user cannot leave while the request runs; both outcomes below
        // cancel it.
        final PFDialogProgress switchSubscriptionProgressDialog = PFDialogProgress.show(callingActivity, null, callingActivity.getString(R.string.loading),
                true, false);

        // If success: switch ok, show dialog, and run the success runnable
        // If failure: hide progress, show error dialog, run the fail runnable
        BackendResponseHandler handler = new SwitchToTrialHandler(new Runnable() {

            // Success path: hide progress first so the result dialog is not covered, then show the
            // caller's dialog, then run the callback.
            @Override
            public void run() {
                if (switchSubscriptionProgressDialog != null) {
                    switchSubscriptionProgressDialog.cancel();
                }

                // Show dialog
                dialog.show();
                // Invoke callback from caller
                if (onSuccessRunnable != null) {
                    onSuccessRunnable.run();
                }
            }
        }, new Runnable() {
                    // Failure path: the caller's dialog is never shown; a fixed error dialog is
                    // shown instead, then the fail callback runs.
                    @Override
                    public void run() {
                        if (switchSubscriptionProgressDialog != null) {
                            switchSubscriptionProgressDialog.cancel();
                        }

                        presentDialog(callingActivity, R.string.start_premium_trial_fail_dialog_title, R.string.start_premium_trial_fail_dialog_body,
                                R.string.ui_ok_button);

                        // Invoke callback from caller
                        if (onFailRunnable != null) {
                            onFailRunnable.run();
                        }
                    }
        });

        // Here we make the request, will trigger our callback upon finish
        UiUtils.switchToPlan("trial", handler);
    }

    /**
     * Every plan switch goes out with monthly billing, whatever the plan id.
     */
    private static void switchToPlan(String planId, BackendResponseHandler responseHandler) {

        // Tenure is always month
        BriveLinRestClient.switchSubscription(
                planId,
                BillingMode.BillingModeType.MONTH,
                responseHandler);
    }

    /**
     * Resolves title and message resources, then delegates to the String version.
     */
    private final static Dialog createDialog(Context ctx, int title, int message, int neutral, View.OnClickListener neutralClick) {
        return createDialog(ctx, ctx.getString(title), ctx.getString(message), neutral, neutralClick);
    }

    /**
     * Convenience form with the standard OK button and no click handler.
     */
    public final static Dialog createDialog(Context ctx, String title, String message) {
        return createDialog(ctx, title, message, R.string.ui_ok_button, null);
    }

    /**
     * Creates a dialog (likely to be shown).
     *
     * @param ctx the context to get the dialog created
     * @param title title text, hidden if empty
     * @param message body text
     * @param neutral text string resource for the OK button
     * @param neutralClick optional click handler, might be null, if not provided the dialog is just dismissed
     * @return the dialog was created, will need to call `dialog.show()`
     */
    private final static Dialog createDialog(Context ctx, String title, String message, int neutral, View.OnClickListener neutralClick) {
        final Dialog dialog = new Dialog(ctx);
        // The title bar must be removed before setContentView, or requestWindowFeature throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window so only the dialog_alert layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(true);
        PFTextView mTitle = (PFTextView) dialog.findViewById(R.id.dialog_title_text);
        // A null or empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        } else {
            mTitle.setVisibility(View.GONE);
        }
        PFTextView mBody = (PFTextView) dialog.findViewById(R.id.dialog_body_text);
        mBody.setText(message);
        View.OnClickListener mNeutralClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller's handler runs before the dismiss, so it still sees the dialog
                // attached.
                if (neutralClick != null) {
                    neutralClick.onClick(v);
                }
                dialog.dismiss();
            }
        };
        PFButton mNeutral = (PFButton) dialog.findViewById(R.id.dialog_button_neutral);
        mNeutral.setText(neutral);
        mNeutral.setOnClickListener(mNeutralClick);
        return dialog;
    }

    /**
     * Presents a simple dialog, with one neutral button.
     *
     * @param ctx the context to get the dialog created
     * @param title title string resource
     * @param message body string resource
     * @param neutral text string resource for the OK button
     */
    public final static void presentDialog(Context ctx, int title, int message, int neutral) {
        presentDialog(ctx, title, message, neutral, null);
    }

    /**
     * Presents a simple dialog, with one neutral button.
     *
     * @param ctx the context to get the dialog created
     * @param title title text
     * @param message body text
     * @param neutral text string resource for the OK button
     */
    public final static void presentDialog(Context ctx, String title, String message, int neutral) {
        presentDialog(ctx, title, message, neutral, null);
    }

    /**
     * Presents a simple dialog, with one neutral button.
     *
     * @param ctx the context to get the dialog created
     * @param title title string resource
     * @param message body string resource
     * @param neutral text string resource for the OK button
     * @param neutralClick optional click handler, might be null, if not provided the dialog is just dismissed
     */
    public final static void presentDialog(Context ctx, int title, int message, int neutral, View.OnClickListener neutralClick) {
        presentDialog(ctx, ctx.getString(title), ctx.getString(message), neutral, neutralClick);
    }

    /**
     * Presents a simple dialog, with one neutral button.
     *
     * @param ctx the context to get the dialog created
     * @param title title text
     * @param message body text
     * @param neutral text string resource for the OK button
     * @param neutralClick optional click handler, might be null, if not provided the dialog is just dismissed
     */
    public final static void presentDialog(Context ctx, String title, String message, int neutral, View.OnClickListener neutralClick) {
        // Showing from a finished activity throws BadTokenException; it is logged and the dialog
        // is dropped rather than crashing.
        try {
            createDialog(ctx, title, message, neutral, neutralClick).show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Can't present dialog \"" + title + "\". Did the activity die? Reason:" + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "Can't present dialog \"" + title + "\". Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; adding 0x100 forces a leading zero, e.g. 0x0a
     * gives "10a", then substring(1) gives "0a". A null array throws.
     */
    public final static String byteArrayToHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Converts the number of seconds since epoch into a user readable date and time. Returns "&lt;never&gt;" with the
     * value if provided timeStamp is same or less than zero.
     *
     * @param secondsFromEpoch the timestamp in seconds
     * @return a user readable timestamp, for dev only so not localized
     */
    public static String epochTimeToString(long secondsFromEpoch) {
        String s;
        // Zero and negative values both print as "<never>" with the raw value, e.g. "<never> (0)".
        if (secondsFromEpoch < 0) {
            s = "<never> (" + secondsFromEpoch + ")";
        } else if (secondsFromEpoch == 0) {
            s = "<never> (" + secondsFromEpoch + ")";
        } else {
            // Seconds are turned to milliseconds; "hh" is the 12-hour clock with no AM/PM, so 1
            // and 13 o'clock print alike.
            Date date = new Date(secondsFromEpoch * 1000);
            s = DateFormat.format("yyyy-MM-dd hh:mm:ss", date).toString() + " (" + secondsFromEpoch + ")";
        }
        return s;
    }

    /**
     * Generic way to trigger the share of a label.
     */
    public static void showDefaultShareIntent(final Context context, final Label sharedLabel, final CoreResponseReceiver receiver) {

        // An empty label passes false, letting the loader pick a URL without a newest item.
        String albumCoverURL = BriveLinImageLoader.getValidURLImage(sharedLabel.itemsInfo.newestItem, sharedLabel.itemsInfo.itemCount != 0, null, null);
        // The progress dialog is hidden by every loading callback, so each of them must keep that
        // call.
        final PFDialogProgress dLoadProgress = PFDialogProgress.show(context, null, context.getString(R.string.loading), true, false);
        ImageLoader.getInstance().loadImage(albumCoverURL, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (dLoadProgress != null) {
                    dLoadProgress.hide();
                }
                if (receiver != null) {
                    receiver.onFailure(failReason.getCause());
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (dLoadProgress != null) {
                    dLoadProgress.hide();
                }

                // Falls back to the email when both names are empty; if only one is empty the
                // other prints as "null" or with a stray space.
                User user = BriveLinCentral.getData().user;
                String username;
                if (TextUtils.isEmpty(user.firstName) && TextUtils.isEmpty(user.lastName)) {
                    username = user.email;
                } else {
                    username = user.firstName + ' ' + user.lastName;
                }
                String link = BriveLinRestClient.getLabelLink(sharedLabel.labelId, sharedLabel.ownerId);

                // Returns null when the bitmap is null; that case is routed to the no-image share
                // below.
                Uri coverImageUri = createImageUri(context, loadedImage);

                List<Intent> shareIntents;

                int numberImages = sharedLabel.getItemsInfo().itemCount;
                // Zero items or no bitmap shares the link only, using the several-images text with
                // the count.
                if (numberImages == 0 || loadedImage == null) {
                    String text = String.format(context.getResources().getString(R.string.share_text_body_several_images), numberImages, username, link);
                    shareIntents = shareNoImages(context, username, link, text);
                } else if (numberImages == 1) {
                    String text = String.format(context.getResources().getString(R.string.share_text_body_single_image), username, link);
                    shareIntents = shareSingleImage(context, username, link, coverImageUri, text);
                } else {
                    String text = String.format(context.getResources().getString(R.string.share_text_body_several_images), numberImages, username, link);
                    shareIntents = shareSeveralImages(context, username, link, coverImageUri, text);
                }

                // Each call moves its package to index 0, so the last call wins: Facebook, then
                // Gmail, then WhatsApp end up first.
                shareIntents = moveIntentOnTop(shareIntents, "com.whatsapp");
                shareIntents = moveIntentOnTop(shareIntents, "com.google.android.gm");
                shareIntents = moveIntentOnTop(shareIntents, "com.facebook.katana");

                // The chooser needs one base intent; the rest go as initial intents. An empty list
                // throws here if no app can share.
                Intent firstIntent = shareIntents.get(0);
                Intent chooserIntent = Intent.createChooser(firstIntent, context.getResources().getString(R.string.share_dialog_title));
                shareIntents.remove(0);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[] {}));

                // Analytics
                MixpanelProvider.getAndroid().trackEvent("Share", "Num photos", Integer.valueOf(numberImages));

                context.startActivity(chooserIntent);

                if (receiver != null) {
                    // Success means the chooser was started, not that anything was shared.
                    receiver.onSuccess(null);
                }
            }

            private List<Intent> moveIntentOnTop(List<Intent> shareIntents, String topPackage) {
                // Move the intent for the given package on top if it's here
                List<Intent> sortedIntents = new ArrayList<>();
                Intent topIntent = null;
                for (Intent intent : shareIntents) {
                    // Relies on every intent having a package set; the builders below always set
                    // one.
                    if (intent.getPackage().equals(topPackage)) {
                        topIntent = intent;
                    } else {
                        sortedIntents.add(intent);
                    }
                }
                if (topIntent != null) {
                    sortedIntents.add(0, topIntent);
                }
                return sortedIntents;
            }

            private List<Intent> shareNoImages(Context context, String username, String link, String text) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/text");
                List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (final ResolveInfo app : activityList) {
                    String packageName = app.activityInfo.packageName;

                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);

                    // Every app gets the link only
                    configureShareIntentForFacebook(targetedShareIntent, username, link);

                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
                return targetedShareIntents;
            }

            private List<Intent> shareSingleImage(Context context, String username, String link, Uri imageUri, String text) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/jpeg");
                List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (final ResolveInfo app : activityList) {
                    String packageName = app.activityInfo.packageName;

                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);

                    // Email apps get subject, text and the image; Facebook gets only the link;
                    // others get text with the image.
                    if (TextUtils.equals(packageName, "com.google.android.email")
                            || TextUtils.equals(packageName, "com.google.android.gm")) {
                        configureShareIntentForEmail(targetedShareIntent, username, text, imageUri);
                    } else if (TextUtils.equals(packageName, "com.facebook.katana")) {
                        configureShareIntentForFacebook(targetedShareIntent, username, link);
                    } else {
                        // Default share with text and image for each post
                        configureImageShareIntentForOthers(targetedShareIntent, username, text, imageUri);
                    }

                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
                return targetedShareIntents;
            }

            private List<Intent> shareSeveralImages(Context context, String username,
                                                    String link, Uri coverImageUri, String text) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/text");
                List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (final ResolveInfo app : activityList) {
                    String packageName = app.activityInfo.packageName;

                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // With several images other apps get text only; email still gets the cover as
                    // an attachment.
                    if (TextUtils.equals(packageName, "com.google.android.email")
                            || TextUtils.equals(packageName, "com.google.android.gm")) {
                        configureShareIntentForEmail(targetedShareIntent, username, text, coverImageUri);
                    } else if (TextUtils.equals(packageName, "com.facebook.katana")) {
                        configureShareIntentForFacebook(targetedShareIntent, username, link);
                    } else {
                        // Default share with text for each post
                        configureTextShareIntentForOthers(targetedShareIntent, username, text);
                    }

                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
                return targetedShareIntents;
            }

            private void configureShareIntentForFacebook(Intent targetedShareIntent, String username, String link) {
                Log.d(TAG, "Configure for FB");
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
            }

            private void configureShareIntentForEmail(Intent targetedShareIntent, String username, String text, Uri imageUri) {
                targetedShareIntent.setType("image/jpeg");
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // so we don't require permissions
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        String.format(context.getResources().getString(R.string.share_dialog_email_title, username)));
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }

            private void configureTextShareIntentForOthers(Intent targetedShareIntent, String username, String text) {
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }

            private void configureImageShareIntentForOthers(Intent targetedShareIntent, String username, String text, Uri imageUri) {
                targetedShareIntent.setType("image/jpeg");
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                // Cancellation is reported as success, so the receiver gets no failure call here.
                Log.w(TAG, "Hey, the task to load the images we want to share was cancelled!");
                if (dLoadProgress != null) {
                    dLoadProgress.hide();
                }
                if (receiver != null) {
                    receiver.onSuccess(null);
                }
            }
        });

    }

    /**
     * Creates an image file for the cover in our share.
     * If there's no image then the Uri is null; if saving fails the user is told with a toast.
     */
    private static Uri createImageUri(Context context, final Bitmap coverImage) {
        // Always the same cache file name, so each share overwrites the previous cover.
        Uri coverImageUri;
        if (coverImage != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 80, compressed in memory before any file is opened.
            coverImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

            File coverFile = new File(StorageUtils.getCacheDirectory(context) + File.separator + "shared-images-cover.jpg");

            FileOutputStream coverFileOut = null;
            try {
                coverFile.createNewFile();
                coverFileOut = new FileOutputStream(coverFile);
                coverFileOut.write(bytes.toByteArray());
            } catch (IOException e) {
                Toast.makeText(context, R.string.share_error_on_saving_image, Toast.LENGTH_SHORT).show();
            } finally {
                if (coverFileOut != null) {
                    try {
                        coverFileOut.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            // The Uri is returned even if writing failed after the toast, so it may point to an
            // empty or old file.
            coverImageUri = Uri.fromFile(coverFile);
        } else {
            coverImageUri = null;
        }
        return coverImageUri;
    }

    /**
     * Method to hack the yearly price into a monthly price for the dialog to change the plan tenure.
     *
     * @param yearly the yearly price we extract the currency value to change monthly
     * @return monthly price.
     */
    public static String yearlyToMonthlyPriceHack(Context context, String yearly) {
        try {
            // find() with ^ and $ still needs the whole string to match, e.g. "$120.00" gives "$",
            // "120.00", "".
            Matcher m = UiUtils.PRICE_PATTERN.matcher(yearly);
            if (m.find()) {
                // we should find three groups
                String currencyBefore = m.group(1);
                String yearlyPriceStr = m.group(2);
                String currencyAfter = m.group(3);

                double yearlyPrice;
                try {
                    yearlyPrice = Double.parseDouble(yearlyPriceStr);
                } catch (NumberFormatException e) {
                    return yearly; // we can't parse! Return what we got
                }

                // Example: 120.00 / 12 = 10, formatted "#.##" as "10"; 100 gives "8.33". The
                // separator follows the default locale.
                double monthlyPrice = yearlyPrice / 12;
                DecimalFormat df = new DecimalFormat("#.##");
                String monthlyPriceFormatted = df.format(monthlyPrice);
                String monthlyPriceStr = context.getString(R.string.upgrade_plan_tenure_dialog_month_pattern, monthlyPriceFormatted);

                // The monthly resource pattern goes between the original prefix and suffix, so
                // currency symbols are kept.
                yearly = currencyBefore + monthlyPriceStr + currencyAfter;
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Return the converted price, or the one we received if it couldn't be converted.
        return yearly;
    }
}
