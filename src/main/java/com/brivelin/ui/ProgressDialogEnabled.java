/*
 * Contract for activities that can show and hide a progress dialog.
 */
package com.brivelin.ui;

public interface ProgressDialogEnabled {

    void showProgressDialog();

    void hideProgressDialog();

}
