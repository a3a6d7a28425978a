package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.fragments.MXRRingtoneFragment;
import com.cyrilor.android.fragments.MXRTonesListFragment;
import com.cyrilor.android.widgets.MXRListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The tones screens in MXRActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {
	private MXRActivity activity;

	/** Opens the tones home from the drawer and waits for its seven slots. */
	@Before
	public void open() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		StandInServer.start(StandInServer.DEFAULT_PORT);
		activity = Robolectric.buildActivity(MXRActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
		waitFor(() -> rows(R.id.tonesList) == 7);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Object current() {
		return MXRFragmentController.getFragmentController().getCurrentFragment();
	}

	private int rows(int listId) {
		MXRListView l = (MXRListView) activity.findViewById(listId);
		return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	private ListView list(View mxrListView) {
		return (ListView) mxrListView.findViewById(R.id.mxr_listview_list);
	}

	/** The footer of the list the current fragment shows, once it says the results ended. */
	private String endOfResults(View root) {
		TextView end = (TextView) root.findViewById(R.id.footer_end_of_results);
		return end.getVisibility() == View.VISIBLE ? end.getText().toString() : null;
	}

	@Test
	public void aSlotListsItsTagsTonesOnce() throws Exception {
		list(activity.findViewById(R.id.tonesList)).performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		View root = ((MXRTonesListFragment) current()).getView();
		waitFor(() -> endOfResults(root) != null);
		assertEquals("End of results (11)", endOfResults(root));
		assertEquals("Rooster Wake Up", ((MXRRingtone) list(root).getItemAtPosition(0)).name);
	}

	@Test
	public void searchSuggestsThenPagesTheMatches() throws Exception {
		activity.findViewById(R.id.search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.search_autocomplete);
		box.setText("ri");
		waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() == 3);
		assertEquals("ring", ((IMXRAutocompleteObject) box.getAdapter().getItem(0)).getDisplayText());
		box.setText("in");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		View root = ((MXRTonesListFragment) current()).getView();
		ListView l = list(root);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 21);
		for (int i = 0; i < 20; i++) l.scrollListBy(200);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> endOfResults(root) != null);
		assertEquals("End of results (22)", endOfResults(root));
	}

	/** Opens the first tone of the Featured slot: Rooster Wake Up, one of RingMaster Flex's ten. */
	private void openRoosterWakeUp() {
		list(activity.findViewById(R.id.tonesList)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView tones = list(((MXRTonesListFragment) current()).getView());
		tones.getAdapter().getView(0, null, tones).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aTonesPageShowsItAndMoreByItsAuthor() throws Exception {
		openRoosterWakeUp();
		assertEquals("Rooster Wake Up", text(R.id.ringtone_title));
		assertEquals("By RingMaster Flex", text(R.id.ringtone_details));
		activity.findViewById(R.id.ringtone_moretones_button).performClick();
		waitFor(() -> rows(R.id.ringtone_moretones) == 9);
		activity.onBackPressed();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		openRoosterWakeUp();
		waitFor(() -> rows(R.id.ringtone_moretones) == 9);
		MXRRingtoneFragment last = MXRRingtoneFragment.newInstance(null);
		MXRFragmentController.getFragmentController().navigateTo(last);
		waitFor(() -> last.getView() != null && "Rooster Wake Up".equals(((TextView) last.getView().findViewById(R.id.ringtone_title)).getText().toString()));
	}
}
