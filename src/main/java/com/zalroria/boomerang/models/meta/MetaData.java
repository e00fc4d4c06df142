package com.zalroria.boomerang.models.meta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of the option pickers: its name, whether it is chosen, and the value chosen under it
 * (such as "30 minutes before"), shown while it is chosen.
 */
public abstract class MetaData implements Parcelable {

    private String itemName = "";
    private boolean isItemSelected = false;
    private String selectedValue = "";

    protected MetaData() {
    }

    protected MetaData(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    public void setIsItemSelected(boolean isItemSelected) {
        this.isItemSelected = isItemSelected;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeString(itemName);
        dest.writeByte(isItemSelected ? (byte) 1 : (byte) 0);
        dest.writeString(selectedValue);
    }

    protected MetaData(Parcel in) {
        itemName = in.readString();
        isItemSelected = in.readByte() != 0;
        selectedValue = in.readString();
    }
}
