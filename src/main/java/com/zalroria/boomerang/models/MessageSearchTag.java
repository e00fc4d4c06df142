package com.zalroria.boomerang.models;

import com.zalroria.boomerang.util.EmailSearchTag;

import java.util.ArrayList;

/**
 * One tag chip of the search screen: the tag it adds to the query and whether the query holds it
 * now. The chip shows the tag's own value, e.g. "from:".
 */
public class MessageSearchTag {

    private final EmailSearchTag searchTag;
    private boolean isSelected = false;

    public MessageSearchTag(EmailSearchTag searchTag) {
        this.searchTag = searchTag;
    }

    public EmailSearchTag getSearchTag() {
        return searchTag;
    }

    public String getTitle() {
        return searchTag.value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * A chip for every tag except NONE, in EmailSearchTag order, none selected.
     */
    public static ArrayList<MessageSearchTag> getTags() {
        ArrayList<MessageSearchTag> tags = new ArrayList<>();
        for (EmailSearchTag tag : EmailSearchTag.values()) {
            if (tag != EmailSearchTag.NONE) {
                tags.add(new MessageSearchTag(tag));
            }
        }
        return tags;
    }
}
