package com.brivelin.alert.impl;

import android.view.LayoutInflater;
import android.view.View;

import com.brivelin.alert.Alert;
import com.brivelin.alert.AlertFragment;

import java.io.Serializable;

/**
 * This interface is used by {@link com.brivelin.alert.Alert} when they need a different layout than the default one. For example, {@code BottomAlert}s may
 * need it to inform the user of a background operation. <br> <br> This interface should be implemented alongside the
 * {@link com.brivelin.alert.Alert} interface.
 *
 * @see com.brivelin.alert.Alert
 */
public interface AlertLayoutCreator extends Serializable {

    /**
     * Creates: <ul> <li> View which will be displayed. </li> <li> Optional callbacks. </li> </ul>
     */
    public View createLayout(Alert alert, LayoutInflater inflater, AlertFragment alertFragment);

}
