package com.zalroria.boomerang.callbacks;

import com.zalroria.boomerang.util.EmailSearchTag;

/**
 * Events of the search field. Only onSearchCancel must be handled; the others are optional.
 */
public interface SearchQueryListener {

    void onSearchCancel();

    default void onQueryChange(String query, EmailSearchTag searchTag) {
    }

    default void onQuerySubmit(String searchQuery) {
    }

    /**
     * searchTag is EmailSearchTag.NONE when the cursor is not inside a tag.
     */
    default void showSuggestion(String searchQuery, EmailSearchTag searchTag) {
    }

    default void onTextClear() {
    }

    default void onClickedRootView() {
    }
}
