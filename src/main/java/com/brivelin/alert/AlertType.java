/*
 * Alert placements, each bound to the layout creator that builds its view. Values can be written
 * to a Parcel and read back.
 */
package com.brivelin.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivelin.alert.impl.AlertLayoutCreator;
import com.brivelin.alert.impl.BottomAlertLayoutCreator;
import com.brivelin.alert.impl.TopAlertLayoutCreator;

/**
 * Represents a type of alert, such as TOP_BAR.
 * An alert is rendered by the layout creator of its type.
 */
public enum AlertType implements Parcelable {

    TOP_BAR(new TopAlertLayoutCreator()),
    BOTTOM_BAR(new BottomAlertLayoutCreator());

    private AlertLayoutCreator layoutBuilder;

    AlertType(AlertLayoutCreator layoutBuilder) {
        this.layoutBuilder = layoutBuilder;
    }

    public AlertLayoutCreator getLayoutCreator() {
        return layoutBuilder;
    }

    /**
     * Reads the ordinal and then the creator, in the order writeToParcel writes them. The
     * deserialized creator replaces the one on the shared enum constant, so every later use of
     * that constant in the process sees it.
     */
    public static final Creator<AlertType> CREATOR = new Creator<AlertType>() {
        @Override
        public AlertType createFromParcel(Parcel source) {
            AlertType alertType = values()[source.readInt()];
            alertType.layoutBuilder = (AlertLayoutCreator) source.readSerializable();

            return alertType;
        }

        @Override
        public AlertType[] newArray(int size) {
            return new AlertType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The constant is identified by its ordinal, so reading picks the same constant only while
        // the declaration order stays unchanged.
        parcel.writeInt(ordinal());
        parcel.writeSerializable(layoutBuilder);
    }
}
