/*
 * Keeps one controller per process in sController; MXRActivity binds it to itself through init.
 * Every screen change goes through navigateTo, which closes the drawer and swaps the fragment in
 * R.id.fragment_container. The editor and contact chooser are started from starter(), which
 * prefers a registered ringtone maker activity over MXRActivity. A contact pick takes two steps:
 * navigateToChooseContactFragment stores the ringtone URI, and onActivityResult later writes it to
 * the picked contact. Both steps must therefore reach the same controller instance.
 */
package com.cyrilor.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.fragments.MXRArtistFragment;
import com.cyrilor.android.fragments.MXRBaseFragment;
import com.cyrilor.android.fragments.MXRFavoriteGridFragment;
import com.cyrilor.android.fragments.MXRRadioHomeFragment;
import com.cyrilor.android.fragments.MXRRingdroidSelectFragment;
import com.cyrilor.android.fragments.MXRRingtoneFragment;
import com.cyrilor.android.fragments.MXRStationFragment;
import com.cyrilor.android.fragments.MXRStationGridFragment;
import com.cyrilor.android.fragments.MXRTonesHomeFragment;
import com.cyrilor.android.fragments.MXRTonesListFragment;
import com.cyrilor.android.fragments.tabhosted.MXRPlaceholderFragment;
import com.cyrilor.android.rd.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Opens MXRActivity's screens: each navigateTo* puts its fragment into the container, on the back stack. The editor
 * is the ringtone maker's activity, the contact chooser the platform's contact picker (MXRActivity sets the picked
 * contact's ringtone).
 */
public class MXRFragmentController {

    /** A result a fragment leaves for the one below it on the back stack. */
    public static Bundle mFragmentResultBundle;

    /**
     * Marks the contact picker's result so onActivityResult can tell it from other requests.
     */
    private static final int REQUEST_CHOOSE_CONTACT = 401;

    private static MXRFragmentController sController;
    private static Activity sRingtoneMaker;

    private final MXRActivity mActivity;
    /**
     * The ringtone to assign, kept from navigateToChooseContactFragment until the picker's result
     * arrives.
     */
    private Uri mContactRingtoneUri;

    private MXRFragmentController(MXRActivity activity) {
        mActivity = activity;
    }

    /**
     * Each call replaces the shared controller, so navigation always follows the latest
     * MXRActivity.
     */
    static MXRFragmentController init(MXRActivity activity) {
        sController = new MXRFragmentController(activity);
        return sController;
    }

    public static MXRFragmentController getFragmentController() {
        // The store's ringtone maker uses the editor and the contact chooser without MXRActivity.
        if (sController == null) sController = new MXRFragmentController(null);
        return sController;
    }

    public MXRBaseFragment getCurrentFragment() {
        // Null when the container is empty; the cast assumes every fragment placed there extends
        // MXRBaseFragment.
        return (MXRBaseFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The first fragment is added without a back stack entry, so back can never empty the
     * container. Each later one replaces the current fragment and is pushed, so back returns to
     * the previous one. commit() only schedules the change, so getCurrentFragment can still return
     * the old fragment right after this call.
     */
    void navigateTo(Fragment fragment) {
        mActivity.closeDrawer();
        if (getCurrentFragment() == null) {
            mActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                    .addToBackStack(null).commit();
        }
    }

    public void navigateToRadioHome() {
        navigateTo(new MXRRadioHomeFragment());
    }

    public void navigateToTonesHome() {
        navigateTo(new MXRTonesHomeFragment());
    }

    public void navigateToStation(MXRStation station) {
        navigateTo(MXRStationFragment.newInstance(station));
    }

    public void navigateToStationGridFragment(MXRStationSlot slot) {
        navigateTo(MXRStationGridFragment.newInstance(slot));
    }

    public void navigateToStationGridFragment(String title, ArrayList<MXRStation> stations) {
        navigateTo(MXRStationGridFragment.newInstance(title, stations));
    }

    public void navigateToArtistFragment(MXRArtist artist, MXRStation station, ArrayList<MXRTrack> fanTracks) {
        navigateTo(MXRArtistFragment.newInstance(artist, station, fanTracks));
    }

    public void navigateToNoFavoriteStationsFragment() {
        navigateTo(MXRPlaceholderFragment.newInstance(R.drawable.star_s, R.string.no_favorites));
    }

    public void navigateToFavoritesGridFragment() {
        MXRFavoriteGridFragment fragment = new MXRFavoriteGridFragment();
        // The empty arguments Bundle makes getArguments() non-null inside the fragment.
        fragment.setArguments(new Bundle());
        navigateTo(fragment);
    }

    public void navigateToTonesListByString(String text) {
        navigateTo(MXRTonesListFragment.newInstanceByString(text));
    }

    public void navigateToTonesListByTag(ArrayList<MXRRingtone> ringtones, String tag) {
        navigateTo(MXRTonesListFragment.newInstanceByTag(ringtones, tag));
    }

    public void navigateToSelectRingtoneFragment(boolean showOnlyCyrilorCreatedTones) {
        navigateTo(MXRRingdroidSelectFragment.newInstance(showOnlyCyrilorCreatedTones));
    }

    public void navigateToRingtone(MXRRingtone ringtone) {
        navigateTo(MXRRingtoneFragment.newInstance(ringtone));
    }

    public void navigateToEditRingtoneFragment(String path) {
        // The path becomes a file: URI; the editor starts from the ringtone maker if one is
        // registered, otherwise from MXRActivity.
        starter().startActivity(new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(path)), starter(), RingdroidEditActivity.class));
    }

    public void navigateToChooseContactFragment(Uri ringtoneUri) {
        mContactRingtoneUri = ringtoneUri;
        // The result goes back to whichever activity started the picker, and that activity must
        // pass it to onActivityResult.
        starter().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CHOOSE_CONTACT);
    }

    /** The store's ringtone maker screen while it is shown (null otherwise): it starts the editor and the contact chooser. */
    public static void setRingtoneMaker(Activity activity) {
        sRingtoneMaker = activity;
    }

    private Activity starter() {
        return sRingtoneMaker != null ? sRingtoneMaker : mActivity;
    }

    /** Gives the contact picked in the chooser the ringtone navigateToChooseContactFragment was given; false for other requests. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // True is returned for this request code even when the pick was cancelled, so callers
        // don't pass the result on; only RESULT_OK with data changes a contact.
        if (requestCode != REQUEST_CHOOSE_CONTACT) return false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, mContactRingtoneUri.toString());
            // data.getData() is the picked contact's URI, so only that contact's CUSTOM_RINGTONE
            // is updated.
            activity.getContentResolver().update(data.getData(), values, null, null);
        }
        return true;
    }
}
