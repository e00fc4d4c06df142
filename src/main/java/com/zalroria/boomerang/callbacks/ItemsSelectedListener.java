package com.zalroria.boomerang.callbacks;

import android.os.Parcelable;

import com.zalroria.boomerang.enums.bookable.IntervalType;
import com.zalroria.boomerang.models.meta.MetaData;

import java.util.List;

/**
 * Result of the meta list pickers. It is Parcelable because the pickers keep it in their
 * arguments. Implementers override only the calls their picker makes.
 */
public interface ItemsSelectedListener extends Parcelable {

    default void onSingleItemSelected(MetaData selectedMetaData) {
    }

    default void onMultiItemsSelected(List<MetaData> selectedMetaData) {
    }

    /**
     * intervalType is null, with intervalCount 0, when the "none" item is chosen.
     */
    default void onSelectedInterval(MetaData selectedMetaData, int intervalCount, IntervalType intervalType) {
    }
}
