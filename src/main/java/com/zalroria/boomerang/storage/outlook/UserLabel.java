package com.zalroria.boomerang.storage.outlook;

/**
 * A label (an Outlook folder, a Gmail label) that the user created: the name the server knows it
 * by, and the name shown for it.
 */
public class UserLabel {
    private final String labelName;
    private final String labelDisplay;

    public UserLabel(String labelName, String labelDisplay) {
        this.labelName = labelName;
        this.labelDisplay = labelDisplay;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getLabelDisplay() {
        return labelDisplay;
    }
}
