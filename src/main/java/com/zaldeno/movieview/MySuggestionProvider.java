/*
 * Registers a recent-search suggestions provider under AUTHORITY, in the mode that records past
 * queries.
 */
package com.zaldeno.movieview;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.zaldeno.movieview.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
