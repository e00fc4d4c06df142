/*
 * Callback that receives the option picked from the search suggestions, together with the query.
 */
package com.zalroria.boomerang.callbacks;

public interface SearchSuggestionSelectionListener {

    void onOptionSelection(String searchQuery, String selectedOption);
}
