/*
 * Builds the main screen and passes its lifecycle on to the login session manager and ad
 * controller singletons. onCreate inflates the layout and binds MXRFragmentController to this
 * instance. It then wires the drawer and the slide-up player, starts ads and the login session,
 * and requests the app config. Drawer clicks go to MXRFragmentController, which swaps fragments in
 * the container. Back presses unwind drawer, player, fragment and back stack in that order. Launch
 * and later intents both go through handleIntent, which can quit the app or show a player error,
 * and login dialogs live inside mLoginPanel through slideUp and slideDown.
 */
package com.cyrilor.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.cyrilor.android.ads.MXRAdController;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.events.AppConfigReadyEvent;
import com.cyrilor.android.fragments.MXRBaseFragment;
import com.cyrilor.android.fragments.MXRDiagnosticsFragment;
import com.cyrilor.android.fragments.MXRFeedbackFragment;
import com.cyrilor.android.fragments.MXRProfileFragment;
import com.cyrilor.android.navigation.MXRDrawerMenuItem;
import com.cyrilor.android.radio.util.MXRRadioConstants;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRNotificationController;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.cookies.MXRPersistentCookieStore;
import com.cyrilor.android.widgets.MXRLoginDialog;
import com.cyrilor.android.widgets.MXRSlideUpPlayer;
import com.cyrilor.android.widgets.MXRWallpaperDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Hosts the radio & tones screens: the fragment container, the drawer, the slide-up player, the login panel and the
 * ad banner. The music widget, the player service and its notification open it.
 */
public class MXRActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * isDrawerOpen and closeDrawer pass mDrawerList as the drawer view, so the list is the drawer
     * itself.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Links the action bar's home button to the drawer; it needs syncState in onPostCreate and
     * receives menu clicks in onOptionsItemSelected.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private MXRSlideUpPlayer mSlideUpPlayer;
    /**
     * Holds the login dialogs slid up over the screen; its child count tells login() whether one
     * is already showing.
     */
    private ViewGroup mLoginPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxr_activity);
        // The content layout is inflated into mxr_content inside the activity layout, not set as
        // the whole content view.
        getLayoutInflater().inflate(R.layout.mxr_activity_content, (ViewGroup) findViewById(R.id.mxr_content));
        mLoginPanel = (ViewGroup) findViewById(R.id.login_panel);
        // Must run before anything calls getFragmentController(), which otherwise creates a
        // controller with no activity. It also replaces any controller left from an earlier
        // instance, so navigation targets this activity.
        MXRFragmentController.init(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerList.setAdapter(new DrawerAdapter(drawerItems()));
        mDrawerList.setOnItemClickListener(this);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSlideUpPlayer = (MXRSlideUpPlayer) findViewById(R.id.slide_up_player);
        mSlideUpPlayer.setParentActivity(this);
        // Only collapse and expand reach the player; slide, anchor and hide events are ignored.
        mSlideUpPlayer.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View panel, float slideOffset) {
            }

            public void onPanelCollapsed(View panel) {
                mSlideUpPlayer.panelCollapsed();
            }

            public void onPanelExpanded(View panel) {
                mSlideUpPlayer.panelExpanded();
            }

            public void onPanelAnchored(View panel) {
            }

            public void onPanelHidden(View panel) {
            }
        });
        // Sets the player's first display from the current radio state instead of waiting for the
        // next change.
        mSlideUpPlayer.updatePlayerForRadioState();

        MXRAdController.getInstance(this).initializeMainAdView((AdMarvelView) findViewById(R.id.mxr_ad));
        // The session manager gets the saved state before restore() tries to bring back the
        // previous login.
        MXRLoginSessionManager.getInstance(this).onCreate(savedInstanceState);
        MXRLoginSessionManager.getInstance(this).restore();
        // Registered before the config request is made, so an AppConfigReadyEvent posted for it
        // can reach onAppConfigReady; unregistered in onDestroy.
        BusProvider.getInstance().register(this);
        MXRApiController.getInstance().getAppConfig();
        // Only on a fresh start: after re-creation the fragment manager restores the saved
        // fragments and back stack, and adding radio home again would stack a second copy. It runs
        // after the drawer setup because navigateTo closes the drawer.
        if (savedInstanceState == null) {
            MXRFragmentController.getFragmentController().navigateToRadioHome();
        }
        // The launch intent gets the same handling as intents delivered later through onNewIntent.
        handleIntent(getIntent());
    }

    /**
     * Builds the drawer entries in display order; each entry's id, not its position, picks the
     * action in onItemClick.
     */
    private ArrayList<MXRDrawerMenuItem> drawerItems() {
        ArrayList<MXRDrawerMenuItem> items = new ArrayList<MXRDrawerMenuItem>();
        items.add(new MXRDrawerMenuItem(R.drawable.icon_myo, R.string.drawer_profile, MXRDrawerMenuItem.PROFILE));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_home, R.string.drawer_radio, MXRDrawerMenuItem.RADIO));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_ringtone, R.string.drawer_ringtones, MXRDrawerMenuItem.RINGTONES));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_mp3, R.string.drawer_create_tone, MXRDrawerMenuItem.CREATE_TONE));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_wallpaper, R.string.drawer_wallpapers, MXRDrawerMenuItem.WALLPAPERS));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_featured, R.string.drawer_feedback, MXRDrawerMenuItem.FEEDBACK));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_app, R.string.drawer_about, MXRDrawerMenuItem.ABOUT));
        items.add(new MXRDrawerMenuItem(R.drawable.icon_more, R.string.drawer_exit, MXRDrawerMenuItem.EXIT));
        // The stored diagnostics flag is overwritten with the build's developer_mode value on
        // every call, so the diagnostics entry appears exactly when that resource is true.
        MXRUserSettings.putEnabledDiagnosticsView(getResources().getBoolean(R.bool.developer_mode));
        if (MXRUserSettings.getEnabledDiagnosticsView()) {
            items.add(new MXRDrawerMenuItem(R.drawable.icon_search, R.string.drawer_diagnostics, MXRDrawerMenuItem.DIAGNOSTICS));
        }
        return items;
    }

    /**
     * Entries that go through navigateTo have the drawer closed there; the wallpaper and about
     * entries start another activity and so close it themselves.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MXRFragmentController controller = MXRFragmentController.getFragmentController();
        switch (((MXRDrawerMenuItem) parent.getItemAtPosition(position)).getItemId()) {
            case MXRDrawerMenuItem.PROFILE:
                controller.navigateTo(new MXRProfileFragment());
                break;
            case MXRDrawerMenuItem.RADIO:
                controller.navigateToRadioHome();
                break;
            case MXRDrawerMenuItem.RINGTONES:
                controller.navigateToTonesHome();
                break;
            case MXRDrawerMenuItem.CREATE_TONE:
                controller.navigateToSelectRingtoneFragment(false);
                break;
            case MXRDrawerMenuItem.WALLPAPERS:
                closeDrawer();
                // Cleared once the user ticked "don't show again" in the dialog: then the page opens directly.
                if (!MXRUserSettings.getShouldShowWallpaperDialogAccess()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MXRWallpaperDialog.WALLPAPER_URL)));
                } else {
                    new MXRWallpaperDialog(this).show();
                }
                break;
            case MXRDrawerMenuItem.FEEDBACK:
                controller.navigateTo(new MXRFeedbackFragment());
                break;
            case MXRDrawerMenuItem.ABOUT:
                closeDrawer();
                startActivity(new Intent(this, AboutAppActivity.class));
                break;
            case MXRDrawerMenuItem.EXIT:
                exit();
                break;
            case MXRDrawerMenuItem.DIAGNOSTICS:
                controller.navigateTo(new MXRDiagnosticsFragment());
                break;
        }
    }

    /**
     * Full quit, reached from the drawer's Exit entry and from the notification's exit intent: it
     * sets the notification controller's force-close flag, stops playback through the player
     * service, then finishes this activity.
     */
    private void exit() {
        MXRNotificationController.setForceClose(true);
        MXRPlayerControllerService.stopPlayback();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the launch intent, because setIntent is not called, so the new
        // intent is handed to handleIntent directly.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** The notification's exit button, or the player service's error notification. */
    private void handleIntent(Intent intent) {
        // The exit request wins; otherwise a player-service event shows an error dialog, and a
        // missing EXTRA_PLAYER_SERVICE_MESSAGE gives null as its message.
        if (MXRNotificationController.EXIT_APP.equals(intent.getStringExtra(MXRNotificationController.INTENT_PURPOSE))) {
            exit();
        } else if (intent.hasExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_EVENT)) {
            MXRDialog.showAlertDialog(this, getString(R.string.error), intent.getStringExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_MESSAGE));
        }
    }

    @Subscribe
    public void onAppConfigReady(AppConfigReadyEvent event) {
        // Otto delivers the config from the API reply here, and it becomes the app-wide
        // MXRAppConfig instance.
        MXRAppConfig.setInstance(this, event.config);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the framework has restored the drawer's open state, so the home indicator
        // matches it.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; every other item gets
        // the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first handler that applies uses the back press: the open drawer closes, the expanded
        // player collapses, or the current fragment handles back. Otherwise a back stack entry is
        // popped. A count of 0 means the root fragment, added without a back stack entry, is
        // showing, so the task moves to the background instead of finishing.
        MXRBaseFragment current = MXRFragmentController.getFragmentController().getCurrentFragment();
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (isPlayerExpanded()) {
            mSlideUpPlayer.collapsePanel();
        } else if (current == null || !current.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MXRLoginSessionManager.getInstance(this).onStart();
        MXRAdController.getInstance(this).onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MXRLoginSessionManager.getInstance(this).onResume();
        MXRAdController.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MXRLoginSessionManager.getInstance(this).onPause();
        MXRAdController.getInstance(this).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MXRLoginSessionManager.getInstance(this).onStop();
        MXRAdController.getInstance(this).onStop();
        // Cookies are written out every time the activity stops, not only when it is destroyed.
        MXRPersistentCookieStore.saveCookies();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        MXRLoginSessionManager.getInstance(this).onDestroy();
        MXRAdController.getInstance(this).onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MXRLoginSessionManager.getInstance(this).onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment controller sees the result first and claims only its contact-picker
        // request; every other request code goes to the login session manager.
        if (!MXRFragmentController.getFragmentController().onActivityResult(this, requestCode, resultCode, data)) {
            MXRLoginSessionManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isLoggedIn() {
        // Logged in means only that the session manager holds a profile.
        return getProfile() != null;
    }

    public MXRProfile getProfile() {
        return MXRLoginSessionManager.getInstance(this).getProfile();
    }

    public void login() {
        // Shows a new login dialog only while the panel is empty, so repeated calls don't stack
        // dialogs.
        if (mLoginPanel.getChildCount() == 0) {
            new MXRLoginDialog(this).show();
        }
    }

    public void logout() {
        MXRLoginSessionManager.getInstance(this).logout();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    public boolean isPlayerExpanded() {
        return mSlideUpPlayer.isPanelExpanded();
    }

    public void showAds(String adSiteId) {
        MXRAdController.getInstance(this).showAds(adSiteId);
    }

    public void hideAds() {
        MXRAdController.getInstance(this).hideAds();
    }

    public void showInterstitialAd(String adSiteId) {
        MXRAdController.getInstance(this).showInterstitialAd(adSiteId);
    }

    public void playStationIfNotPlaying(MXRStation station) {
        mSlideUpPlayer.playStationIfNotPlaying(station);
    }

    public void playStationIfNotPlaying(MXRStation station, TastesResult tastes) {
        mSlideUpPlayer.playStationIfNotPlaying(station, tastes);
    }

    /** Shows the login panel over the bottom of the screen. */
    public void slideUp(MXRLoginDialog dialog) {
        // A dialog that already has a parent stays where it is; adding it again would throw
        // because a view can have only one parent.
        if (dialog.getParent() == null) {
            mLoginPanel.addView(dialog);
        }
        mLoginPanel.setVisibility(View.VISIBLE);
        // Y goes from 1 to 0 of the dialog's own height: it starts one full height below its place
        // and slides up into it over 300 ms.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(300);
        dialog.startAnimation(in);
    }

    public void slideDown(MXRLoginDialog dialog) {
        mLoginPanel.removeView(dialog);
        // The panel is hidden only once its last dialog has been removed.
        if (mLoginPanel.getChildCount() == 0) {
            mLoginPanel.setVisibility(View.GONE);
        }
    }

    /**
     * simple_list_item_1's root view is a TextView, which the cast in getView relies on; the label
     * and icon come from the entry's resource ids rather than toString.
     */
    private class DrawerAdapter extends ArrayAdapter<MXRDrawerMenuItem> {
        DrawerAdapter(ArrayList<MXRDrawerMenuItem> items) {
            super(MXRActivity.this, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            MXRDrawerMenuItem item = getItem(position);
            view.setText(item.getLabelResourceId());
            // Puts the entry's icon on the left at its intrinsic size, with no drawables on the
            // other sides.
            view.setCompoundDrawablesWithIntrinsicBounds(item.getImageResourceId(), 0, 0, 0);
            return view;
        }
    }
}
