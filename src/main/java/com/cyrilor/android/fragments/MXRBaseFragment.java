/*
 * Base for fragments hosted in an MXRActivity. It attaches to the activity, sets up the action bar
 * and ads unless the fragment is tab-hosted, reports screen views to analytics in onStart, and
 * keeps the fragment registered on the event bus only while it is resumed. A subclass that
 * implements IMXRSearchableFragment also gets an options menu with an autocomplete search box.
 * Typing calls performTypeaheadSearch, the keyboard action calls performSearch, and a picked
 * suggestion goes to onSuggestionClicked. The subclass hands suggestions back through
 * setAutocompleteAdapter. The search fields are only assigned in onCreateOptionsMenu, so the
 * helpers that use them without null checks expect the menu to exist already.
 */
package com.cyrilor.android.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.myxer.core.utils.MXRCoreFlurryWrapper;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.adapters.MXRAutocompleteEmptyAdapter;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.interfaces.IMXRSearchableFragment;
import com.cyrilor.android.utils.BusProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class MXRBaseFragment extends Fragment {
    private static final boolean SHOW_LIFECYCLE_LOGS = false;
    /**
     * Set in onAttach and always an MXRActivity, because any other host makes onAttach throw;
     * subclasses use it for the profile, login state, ads and the action bar.
     */
    protected MXRActivity mParentActivity;
    /*
    * Search view
    * */
    private MenuItem mSearchMenuItem;
    /**
     * Together with mSearchMenuItem and mProgressBar, this is assigned only in onCreateOptionsMenu
     * and only for search fragments; it stays null before that and for other fragments.
     */
    private AutoCompleteTextView mAutoCompleteTextView;
    private ProgressBar mProgressBar;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The item at the clicked position is cast to IMXRAutocompleteObject, so the adapter
            // set on the text view must hold such items. The "No results found" row is null: a tap
            // on it does nothing.
            IMXRAutocompleteObject autocompleteObject =
                    (IMXRAutocompleteObject) mAutoCompleteTextView.getAdapter().getItem(position);
            if (autocompleteObject == null) return;
            ((IMXRSearchableFragment) MXRBaseFragment.this).onSuggestionClicked(autocompleteObject);
            // Collapsing the search view runs onMenuItemActionCollapse, which empties the text, so
            // the picked suggestion does not stay in the box.
            closeSearchView();
        }
    };
    /**
     * Drives type-ahead: every text change, including deletion down to an empty string, reaches
     * performTypeaheadSearch.
     */
    private TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // The spinner appears only from two characters up. Typing "ab" shows it, and going
            // back to "a" hides it if it was visible. The search call below still runs for short
            // text, so the subclass decides whether to query.
            if (s.length() > 1) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }
            ((IMXRSearchableFragment) MXRBaseFragment.this).performTypeaheadSearch(s.toString());
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };
    /**
     * Any editor action, such as the IME search key or Enter, submits the whole current text;
     * returning true consumes the event.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            ((IMXRSearchableFragment) MXRBaseFragment.this).performSearch(v.getText().toString());
            closeSearchView();
            return true;
        }
    };

    /*
    * Lifecycle
    * */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host other than MXRActivity is rejected at once, so the rest of the class can use
        // mParentActivity without type checks.
        if (activity instanceof MXRActivity) {
            mParentActivity = (MXRActivity) activity;
        } else {
            throw new IllegalArgumentException("Fragment must be attached to an instance of MXRActivity");
        }
        // Only search fragments ask for the options menu, so onCreateOptionsMenu is reached for
        // them and the search box is built.
        if (isSearchFragment()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tab-hosted fragments leave the action bar and the ad banner to their host; others
        // configure both each time the activity is created.
        if (!isTabHosted()) {
            customizeActionBar(mParentActivity.getSupportActionBar());
            // When hasAds() is true, the ad id comes from getAdSiteId(), which subclasses override
            // together with it.
            if (hasAds()) {
                mParentActivity.showAds(getAdSiteId());
            } else {
                mParentActivity.hideAds();
            }
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen views are reported to Google Analytics and Flurry by the runtime class's simple
        // name, so each subclass shows up as its own screen; MXRPlaceholderFragment is skipped.
        String lClassName = this.getClass().getSimpleName();
        if (!lClassName.equals("MXRPlaceholderFragment")
                && !lClassName.equals("MXRPlaceholderFragment")) {
            MXRGoogleAnalyticsMgr.getInstance().trackView(
                    this.getClass().getSimpleName());

            // Flurry
            Map<String, String> params = new HashMap<String, String>();
            params.put("Fragment Name", this.getClass().getSimpleName());
            MXRCoreFlurryWrapper.logEvent("Screen Name", params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means subclass @Subscribe handlers only
        // receive bus events while the fragment is resumed.
        BusProvider.getInstance().register(this);
        // Clear old result bundle
        MXRFragmentController.getFragmentController();
        MXRFragmentController.mFragmentResultBundle = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        if (isSearchFragment()) {
            inflater.inflate(R.menu.autocomplete_search, menu);
            // The menu resource must contain an item with id search whose action view holds the
            // progress bar and autocomplete field looked up below.
            mSearchMenuItem = menu.findItem(R.id.search);
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    // If the subclass needs a signed-in user and there is none, login starts and
                    // returning false keeps the search view collapsed.
                    if (((IMXRSearchableFragment) MXRBaseFragment.this).searchRequiresLogin() && !mParentActivity.isLoggedIn()) {
                        mParentActivity.login();
                        return false;
                    } else {
                        mAutoCompleteTextView.requestFocus();
                        setKeyboardVisibility(mAutoCompleteTextView, true);
                        final String helpText = ((IMXRSearchableFragment) MXRBaseFragment.this).getAutocompleteHelpText();
                        if (!TextUtils.isEmpty(helpText)) {
                            // After a 250 ms delay, the field is refocused and the keyboard shown
                            // again before Honeycomb. From Honeycomb on, the help text is shown as
                            // a dropdown through an MXRAutocompleteEmptyAdapter instead. That
                            // adapter stays in place until setAutocompleteAdapter installs real
                            // results.
                            mAutoCompleteTextView.postDelayed(new Runnable() {
                                                                                             @Override
                                                                                             public void run() {
                                                                                                 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                                                                                     mAutoCompleteTextView.clearFocus();
                                                                                                     mAutoCompleteTextView.requestFocus();
                                                                                                     setKeyboardVisibility(mAutoCompleteTextView, true);
                                                                                                 } else {
                                                                                                     mAutoCompleteTextView.setAdapter(new MXRAutocompleteEmptyAdapter(mParentActivity, helpText));
                                                                                                     mAutoCompleteTextView.showDropDown();
                                                                                                 }
                                                                                             }
                                                                                         },
                                    250
                            );
                        }
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    // Clearing the text fires the TextWatcher, which hides the spinner and passes
                    // an empty string to performTypeaheadSearch.
                    mAutoCompleteTextView.setText("");
                    setKeyboardVisibility(mAutoCompleteTextView, false);
                    return true;
                }

            });
            // The listeners are attached to the views of this menu's action view;
            // setAutocompleteAdapter, closeSearchView and focusSearchView depend on these fields
            // being set here.
            View v = MenuItemCompat.getActionView(mSearchMenuItem);
            mProgressBar = (ProgressBar) v.findViewById(R.id.search_progress);
            mAutoCompleteTextView = (AutoCompleteTextView) v.findViewById(R.id.search_autocomplete);
            mAutoCompleteTextView.setHint(((IMXRSearchableFragment) this).getSearchHint());
            mAutoCompleteTextView.setOnItemClickListener(itemClickListener);
            mAutoCompleteTextView.addTextChangedListener(textChangedListener);
            mAutoCompleteTextView.setOnEditorActionListener(editorActionListener);
        }
    }


    /*
    * Helper methods
    * */
    protected void setAutocompleteAdapter(final MXRAutocompleteArrayAdapter adapter) {
        // Called by subclasses when type-ahead results arrive. It ends the spinner that
        // onTextChanged started, replaces any help-text adapter and forces the dropdown open. For
        // non-search fragments it does nothing.
        if (isSearchFragment()) {
            mProgressBar.setVisibility(View.GONE);
            mAutoCompleteTextView.setAdapter(adapter);
            mAutoCompleteTextView.showDropDown();
        }
    }

    /**
     * Returns an empty string rather than null when the search box has not been built.
     */
    protected String getCurrentSearchTerm() {
        if (mAutoCompleteTextView != null && mAutoCompleteTextView.getText() != null) {
            return mAutoCompleteTextView.getText().toString();
        }
        return "";
    }

    /**
     * Unlike setAutocompleteAdapter, this is null-safe, so it can be called on an error path
     * before the menu exists.
     */
    protected void hideProgressIndicator() {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Focus and dropdown are cleared before the collapse, which in turn clears the text through
     * the collapse listener. The keyboard is then hidden using the field's window token.
     */
    private void closeSearchView() {
        if (isSearchFragment()) {
            mAutoCompleteTextView.clearFocus();
            mAutoCompleteTextView.dismissDropDown();
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            setKeyboardVisibility(mAutoCompleteTextView, false);
        }
    }

    /**
     * Expanding runs onMenuItemActionExpand, so the login check, focus, keyboard and help text all
     * apply as if the user had tapped the search icon.
     */
    public void focusSearchView() {
        if (isSearchFragment()) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
        }
    }

    /**
     * Showing the keyboard is posted to the view's queue so it runs after the current focus change
     * rather than inside it; hiding runs at once.
     */
    private void setKeyboardVisibility(final View view, final boolean visible) {
        if (visible) {
            final InputMethodManager imm =
                    (InputMethodManager) mParentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                view.post(new Runnable() {
                    public void run() {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        } else {
            final InputMethodManager imm =
                    (InputMethodManager) mParentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Subclasses should override and return true if they wish to do their own custom handling of the back button
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Every cast to IMXRSearchableFragment in this class depends on this check, either directly or
     * because the listeners are only installed when it is true.
     */
    private boolean isSearchFragment() {
        return (this instanceof IMXRSearchableFragment);
    }

    /**
     * Subclasses should override and return true to display ad banner
     */
    public boolean hasAds() {
        return false;
    }

    /**
     * Customizes the action bar for this fragment
     */
    public abstract void customizeActionBar(final ActionBar actionBar);

    /*
    * Returns the site id for this fragment if it has ads
    * */
    public String getAdSiteId() {
        // Only read by onActivityCreated when hasAds() returns true, so a subclass that enables
        // ads supplies its id here.
        return null;
    }

    /**
     * Overridden to true by fragments living inside a tab host; onActivityCreated then skips the
     * action bar and ad setup.
     */
    protected boolean isTabHosted() {
        return false;
    }

    /**
     * Looks the id up in the whole activity's view hierarchy, not only this fragment's view, and
     * returns null while the fragment is detached.
     */
    protected View findViewById(final int resId) {
        return (getActivity() == null) ? null : getActivity().findViewById(resId);
    }
}
