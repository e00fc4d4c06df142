/*
 * Breaks email search query text into SearchParts, each holding either a filter tag with its value
 * or a run of free text. splitFilterAndText tokenizes a raw query on single spaces. getSearchParts
 * and getPartForDeletion instead take text that begins with a tag value and pass it to
 * getQueryPartsData, which turns the first word into the filter value and rejoins known multi-word
 * HAS, IN and IQ values. The suggestion helpers find the tag range under the cursor and pull out
 * the text typed after the tag, and the keyboard helpers switch an EditText's soft keyboard per
 * API level. Every method is static and no state is shared between calls.
 */
package com.zalroria.boomerang.util;

import android.os.Build;
import android.text.method.ArrowKeyMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.zalroria.boomerang.enums.HasFilter;
import com.zalroria.boomerang.enums.InFilter;
import com.zalroria.boomerang.enums.IqFilter;
import com.zalroria.boomerang.ui.SearchView;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchHelper {

    /**
     * Finds at most one filter in a raw query. A later tag token replaces an earlier one, the
     * first non-tag word after a tag becomes its value, and every other word is appended,
     * space-separated, to normalText.
     */
    public static SearchParts splitFilterAndText(String query) {

        String[] parts = query.split(" ");
        SearchParts searchParts = new SearchParts();
        StringBuilder normalText = searchParts.normalText;
        boolean isLastItemTag = false;

        for (String part : parts) {
            EmailSearchTag searchTag = EmailSearchTag.findEmailSearchTagFromValue(part);
            if (searchTag != null) {
                searchParts.filterTag = searchTag;
                isLastItemTag = true;
            } else if (part.contains(":") && (searchParts.filterTag == null || isLastItemTag)) {
                if (!isLastItemTag) {
                    // For a token "T:v" where "T:" is a tag value, the tag is set and "v" becomes
                    // the filter value. Any further colon-separated pieces go to normalText, and
                    // with no tag they all become free text.
                    String[] items = part.split(":");
                    searchTag = items.length > 0 ? EmailSearchTag.findEmailSearchTagFromValue(items[0] + ":") : null;
                    if (searchTag != null) {
                        searchParts.filterTag = searchTag;
                        isLastItemTag = true;
                    }
                    if (items.length > 1) {
                        for (int i = 1; i < items.length; i++) {
                            if (searchParts.filterTag == null) {
                                normalText.append(normalText.length() > 0 ? " " + items[i] : items[i]);
                            } else {
                                if (searchParts.filterValue.isEmpty()) {
                                    searchParts.filterValue = searchParts.filterValue.isEmpty() ? items[i] :
                                            searchParts.filterValue + " " + items[i];
                                } else {
                                    normalText.append(normalText.length() > 0 ? " " + items[i] : items[i]);
                                }
                            }
                        }
                    }
                } else {
                    // A colon token directly after a bare tag is kept whole as free text, and
                    // isLastItemTag stays true for the next token.
                    normalText.append(normalText.length() > 0 ? " " + part : part);
                }

            } else {
                // Clearing the flag means a later colon token is no longer checked for an inline
                // tag once a tag has been set.
                isLastItemTag = false;
                if (searchParts.filterTag == null) {
                    normalText.append(normalText.length() > 0 ? " " + part : part);
                } else {
                    if (searchParts.filterValue.isEmpty()) {
                        searchParts.filterValue = searchParts.filterValue.isEmpty() ? part :
                                searchParts.filterValue + " " + part;
                    } else {
                        normalText.append(normalText.length() > 0 ? " " + part : part);
                    }
                }
            }
        }

        return searchParts;
    }

    /**
     * Builds parts from the tag ranges SearchView tracked in the query. With no ranges, the whole
     * query is a single free-text part.
     */
    public static ArrayList<SearchParts> getSearchParts(String query, ArrayList<SearchView.TagIndex> tagIndexList) {
        ArrayList<SearchParts> searchPartsList = new ArrayList<>();


        StringBuilder stringBuilder = new StringBuilder(query);

        if(tagIndexList.isEmpty()){
            SearchParts searchParts = new SearchParts();
            searchParts.normalText.append(query);
            searchPartsList.add(searchParts);
        } else {
            // Text before the first range becomes its own free-text part. Only the first range is
            // checked for a prefix, so ranges are expected in query order.
            if (tagIndexList.get(0).startIndex != 0) {
                SearchParts searchParts = new SearchParts();
                searchParts.normalText.append(query.substring(0, tagIndexList.get(0).startIndex));
                searchPartsList.add(searchParts);
            }

            for (SearchView.TagIndex tagIndex : tagIndexList) {
                // endIndex is inclusive, hence the +1. Indices outside the query make substring
                // throw.
                String tag = stringBuilder.substring(tagIndex.startIndex, tagIndex.endIndex + 1);
                searchPartsList.addAll(getQueryPartsData(tagIndex.searchTag, tag));
            }

        }
        return searchPartsList;
    }

    /**
     * Rebuilds a single part from text that starts with a tag. It returns null when the text has
     * no colon, or when the text before the first colon plus ":" is not a tag other than NONE.
     */
    public static SearchParts getPartForDeletion(String query) {
        SearchParts part = null;
        int spacesAfterTag = 0;
        if (query.contains(":")) {
            String[] items = query.split(":");
            String searchItem = items.length > 0 ? items[0] : null;
            EmailSearchTag tag = searchItem != null ? EmailSearchTag.findEmailSearchTagFromValue(searchItem + ":") : null;
            if (tag != null && tag != EmailSearchTag.NONE) {
                // Counts the spaces right after the tag value. One space is kept in front of the
                // value, and two or more collapse the value to a single space.
                String afterTag = query.substring(tag.value.length());
                // Count the spaces directly following the tag
                if (afterTag.length() > 0) {
                    char[] chars = afterTag.toCharArray();
                    for (char c : chars) {
                        if (c == ' ') {
                            spacesAfterTag++;
                        } else {
                            break;
                        }
                    }
                }
                // getQueryPartsData always returns at least one part, so part is non-null below.
                // This holds because split drops trailing empty strings: an all-space remainder
                // gives an empty array, and an empty remainder gives one empty item, and both
                // yield a tag-only part.
                ArrayList<SearchParts> partsList = com.zalroria.boomerang.util.SearchHelper.getQueryPartsData(tag, query);
                if (partsList.size() > 1) {
                    part = partsList.get(0);
                    // The free text of every later part is folded into the first part, joined by
                    // single spaces. For example, a three-part result [value a, b, c] becomes
                    // value "a" with text "b c".
                    for (SearchParts item : partsList.subList(1, partsList.size())) {
                        if (part.normalText.length() == 0) {
                            part.normalText.append(item.normalText);
                        } else {
                            part.normalText.append(" ").append(item.normalText);
                        }
                    }
                } else if (partsList.size() > 0) {
                    part = partsList.get(0);
                }
                if (spacesAfterTag == 1) {
                    part.filterValue = " " + part.filterValue;
                }
                if (spacesAfterTag > 1) {
                    part.filterValue = " ";
                } else {
                    // A merged multi-word value that does not appear verbatim in the query (for
                    // example "a b" typed as "a  b") is split again. The first word stays the
                    // value and the rest are prepended to normalText. With one leading space, " a
                    // b" splits to ["", "a", "b"], so the value becomes " a" and "b" moves to the
                    // text.
                    if(query.contains(" ") && !query.contains(part.filterValue)){
                        String[] partsItem = part.filterValue.split(" ");
                        if (partsItem.length > 1) {
                            part.filterValue = spacesAfterTag == 1 ? " " + partsItem[1] : partsItem[0];
                            for (int i = partsItem.length - 1; i >= (spacesAfterTag == 1 ? 2 : 1); i--) {
                                part.normalText.insert(0, part.normalText.length() > 0 ? partsItem[i] + " " : partsItem[i]);
                            }
                        }
                    }
                }
            }
        }

        return part;
    }

    /**
     * Cuts the tag value's length off the front of the query. The first non-empty word becomes the
     * value of the filter part, and each later word becomes its own free-text part.
     */
    private static ArrayList<SearchParts> getQueryPartsData(EmailSearchTag tag, String query) {
        ArrayList<SearchParts> searchPartList = new ArrayList<>();
        query = query.substring(tag.value.length());
        String[] items = query.split(" ");
        if (items.length > 0) {
            String searchValuePart = "";

            for (String item : items) {
                if (!item.isEmpty()) {
                    if (searchValuePart.isEmpty()) {
                        SearchParts searchParts = new SearchParts();
                        searchParts.filterValue = item;
                        searchParts.filterTag = tag;
                        searchPartList.add(searchParts);
                        searchValuePart = item;
                    } else {
                        SearchParts searchParts = new SearchParts();
                        searchParts.normalText.append(item);
                        searchPartList.add(searchParts);
                    }
                } else if (items.length == 1) {
                    SearchParts searchParts = new SearchParts();
                    searchParts.filterTag = tag;
                    searchPartList.add(searchParts);
                }
            }
        } else {
            SearchParts searchParts = new SearchParts();
            searchParts.filterTag = tag;
            searchPartList.add(searchParts);
        }

        // The first word is joined with the following free-text word when, together, they equal a
        // known two-word value. HAS and IQ match case-sensitively, while IN ignores case.
        if (tag == EmailSearchTag.HAS && searchPartList.size() > 1) {
            String filterValue = searchPartList.get(0).filterValue + " " + searchPartList.get(1).normalText;
            if (filterValue.equals(HasFilter.PHONE_NUMBER.getValue())) {
                searchPartList.remove(1);
                searchPartList.get(0).filterValue = filterValue;
            }
        }

        if (tag == EmailSearchTag.IN && searchPartList.size() > 1) {
            String filterValue = searchPartList.get(0).filterValue + " " + searchPartList.get(1).normalText;
            if (filterValue.equalsIgnoreCase(InFilter.ALL_MAIL.getValue())) {
                searchPartList.remove(1);
                searchPartList.get(0).filterValue = filterValue;
            }
        }

        if (tag == EmailSearchTag.IQ && searchPartList.size() > 1) {
            String filterValue = searchPartList.get(0).filterValue + " " + searchPartList.get(1).normalText;
            if (filterValue.equals(IqFilter.UNANSWERED_ITEMS.getValue())) {
                searchPartList.remove(1);
                searchPartList.get(0).filterValue = filterValue;
            } else if (searchPartList.size() > 2) {
                filterValue += " " + searchPartList.get(2).normalText.toString();
                if (filterValue.equals(IqFilter.WAITING_FOR_RESPONSE.getValue()) || filterValue.equals(IqFilter.NEED_TO_RESPOND.getValue()) ||
                        filterValue.equals(IqFilter.NEW_UNREAD_MESSAGE.getValue())) {
                    // Index 2 is removed before index 1 so that removing 1 does not shift the
                    // other item.
                    searchPartList.remove(2);
                    searchPartList.remove(1);
                    searchPartList.get(0).filterValue = filterValue;
                }
            }
        }

        return searchPartList;
    }

    /**
     * True for the tags whose value may run on past a space. getTextPartForSuggestion then returns
     * the whole text after the tag instead of its first word.
     */
    public static boolean hasFilterSpaceEnabled(EmailSearchTag tag) {
        return tag == EmailSearchTag.EXCLUDE || tag == EmailSearchTag.IQ || tag == EmailSearchTag.HAS;
    }

    /**
     * Returns the first range whose value area holds the cursor, from the end of the tag value up
     * to one past endIndex. For example, with startIndex 10, endIndex 20 and a tag value of length
     * 4, cursors 14 to 21 match. Otherwise it returns null.
     */
    public static SearchView.TagIndex getTagIndexForSuggestion(int cursorPosition, ArrayList<SearchView.TagIndex> tagIndexList) {
        for (SearchView.TagIndex tagIndex : tagIndexList) {
            if (cursorPosition >= tagIndex.startIndex && (cursorPosition - 1) <= tagIndex.endIndex &&
                    cursorPosition >= tagIndex.startIndex + tagIndex.searchTag.value.length()) {
                return tagIndex;
            }
        }
        return null;
    }

    /**
     * Returns the text to match suggestions against. An empty string means nothing was typed after
     * the tag, and null means the cursor is not on the first word.
     */
    public static String getTextPartForSuggestion(SearchView.TagIndex tagIndex, int cursorPositionForSuggestion) {
        if (tagIndex.filterValue.length() > tagIndex.searchTag.value.length()) {
            StringBuffer text = new StringBuffer(tagIndex.filterValue.substring(tagIndex.searchTag.value.length()));
            // This is the query position just after the tag value, since filterValue holds the tag
            // value followed by the typed text.
            int firstWordPosition = tagIndex.startIndex + (tagIndex.filterValue.length() - text.length());
            boolean isSpaceAfterTag = false;
            int startIndex = 0;
            if (text.charAt(0) == ' ') {
                isSpaceAfterTag = true;
                startIndex = 1;
            }

            // When a space follows the tag, suggestions apply only while the cursor sits right
            // after the tag value.
            if (!isSpaceAfterTag || cursorPositionForSuggestion == tagIndex.startIndex + tagIndex.searchTag.value.length()) {
                if (hasFilterSpaceEnabled(tagIndex.searchTag) && isSpaceAfterTag) {
                    if (text.length() > 1) {
                        text = new StringBuffer(text.substring(startIndex));
                    } else {
                        return "";
                    }
                } else {
                    StringBuffer word = new StringBuffer();
                    for (int i = startIndex; i < text.length(); i++) {
                        if (text.charAt(i) != ' ') {
                            word.append(text.charAt(i));
                        } else if (cursorPositionForSuggestion >= firstWordPosition + i + 1) {
                            return null;
                        } else {
                            break;
                        }
                    }
                    text = word;
                }
                return text.toString();
            }
        } else {
            return "";
        }
        return null;
    }

    public static void enableKeyboard(EditText editText) {
        // API 21 and up can suppress the soft keyboard directly while keeping the field editable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(true);
        } else {
            // Turning selectability off also resets focusability, clicks and the movement method.
            // These lines restore them so the field stays editable, and the current text is set
            // again as spannable.
            editText.setTextIsSelectable(false);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
            editText.setLongClickable(true);
            editText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            editText.setText(editText.getText(), TextView.BufferType.SPANNABLE);
        }
    }

    public static void disableKeyboard(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
        } else {
            // Below API 21 this only marks the text as selectable.
            editText.setTextIsSelectable(true);
        }
    }

    /**
     * One piece of a query. When filterTag is set it is a filter, and filterValue may be empty, or
     * " " to mark typed spaces. Otherwise the piece's content is normalText, which callers append
     * to in place.
     */
    public static class SearchParts implements Serializable {
        public EmailSearchTag filterTag = null;
        public String filterValue = "";
        public StringBuilder normalText = new StringBuilder();

        public boolean isFilterPart() {
            return filterTag != null;
        }
    }
}
