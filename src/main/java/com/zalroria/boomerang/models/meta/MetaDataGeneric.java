/*
 * Makes MetaData concrete and parcelable without adding fields, so a parcel holds only what
 * MetaData writes: the name, the selected flag and the selected value.
 */
package com.zalroria.boomerang.models.meta;

import android.os.Parcel;

/**
 * A plain picker item, known by its name only.
 */
public class MetaDataGeneric extends MetaData {

    public MetaDataGeneric() {
    }

    public MetaDataGeneric(String itemName) {
        super(itemName);
    }

    protected MetaDataGeneric(Parcel in) {
        super(in);
    }

    public static final Creator<MetaDataGeneric> CREATOR = new Creator<MetaDataGeneric>() {
        @Override
        public MetaDataGeneric createFromParcel(Parcel in) {
            // MetaData's Parcel constructor reads the fields in the order its writeToParcel wrote
            // them.
            return new MetaDataGeneric(in);
        }

        @Override
        public MetaDataGeneric[] newArray(int size) {
            return new MetaDataGeneric[size];
        }
    };
}
