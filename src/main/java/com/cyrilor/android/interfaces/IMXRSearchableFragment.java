/*
 * Declares what a searchable screen supplies: typeahead and full search, suggestion clicks, hint
 * and help texts, and whether search needs login.
 */
package com.cyrilor.android.interfaces;

import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;

public interface IMXRSearchableFragment {
    String getAutocompleteHelpText();

    void performTypeaheadSearch(String search);

    void performSearch(String search);

    void onSuggestionClicked(IMXRAutocompleteObject object);

    String getSearchHint();
    
    boolean searchRequiresLogin();
}
