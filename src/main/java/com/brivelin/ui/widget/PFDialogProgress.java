/*
 * Progress dialog that uses the app's dialog theme and shows a message in its own layout. Every
 * show overload ends in the six-argument one, which calls create and shows the dialog only if one
 * was built. The title and indeterminate arguments are not passed on to create. Callers of show
 * and create must handle a null result.
 */
package com.brivelin.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivelin.lib.R;

public class PFDialogProgress extends Dialog {
    protected PFDialogProgress(Context context) {
        super(context, R.style.Theme_BriveLin_Dialog);
    }

    protected static PFDialogProgress show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    protected static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    protected static PFDialogProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        PFDialogProgress dialog = PFDialogProgress.create(context, message, cancelable, cancelListener);
        if (dialog != null) {
            dialog.show();
        }

        return dialog;
    }

    public static PFDialogProgress create(Context context, CharSequence message) {
        return PFDialogProgress.create(context, message, false, null);
    }

    private static PFDialogProgress create(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The context must be an Activity, or the cast throws. A finishing activity yields null,
        // so no dialog is built for a window that is closing.
        if (((Activity) context).isFinishing()){
            return null;
        }

        PFDialogProgress dialog = new PFDialogProgress(context);
        dialog.setTitle(null);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setContentView(R.layout.progress_layout);
        PFTextView text = (PFTextView) dialog.findViewById(R.id.dialog_progress_text);

        // If the layout has no text view with that id, null is returned rather than a dialog
        // without its message.
        if (text == null) {
            dialog = null;
        } else {
            text.setText(message);
        }

        return dialog;
    }
}
