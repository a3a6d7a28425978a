package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.fragments.MXRRadioHomeFragment;
import com.cyrilor.android.fragments.MXRStationGridFragment;
import com.cyrilor.android.fragments.MXRTonesHomeFragment;
import com.cyrilor.android.volley.MXRCacheParser;
import com.cyrilor.android.widgets.MXRListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.StandInServer;

/** MXRActivity opened as the music widget opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioHomeTest {

	private MXRActivity activity;

	@Before
	public void open() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		// No component is set; buildActivity supplies MXRActivity as the target.
		Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity = Robolectric.buildActivity(MXRActivity.class, widget).setup().get();
	}

	/** Waits (a few seconds at most) until the adapter holds n items. */
	static void await(java.util.function.Supplier<Adapter> adapter, int n) throws Exception {
		// At most 100 rounds of 50 ms, about 5 s; a null adapter counts as not ready.
		for (int i = 0; i < 100 && (adapter.get() == null || adapter.get().getCount() < n); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The count must match exactly, so an adapter holding more than n items also fails.
		assertEquals(n, adapter.get() == null ? 0 : adapter.get().getCount());
	}

	private Object current() {
		return MXRFragmentController.getFragmentController().getCurrentFragment();
	}

	@Test
	public void showsTheServersStationSlots() throws Exception {
		assertTrue(current() instanceof MXRRadioHomeFragment);
		MXRListView slots = (MXRListView) activity.findViewById(R.id.stationsList);
		await(slots::getAdapter, 5);
		assertEquals("Featured", ((MXRStationSlot) slots.getAdapter().getItem(0)).name);
	}

	@Test
	public void slotOpensItsStationGrid() throws Exception {
		MXRListView slots = (MXRListView) activity.findViewById(R.id.stationsList);
		await(slots::getAdapter, 5);
		ListView list = (ListView) slots.findViewById(R.id.mxr_listview_list);
		// Position 1 is the second slot; a null view and id 0 are enough for the item click.
		list.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof MXRStationGridFragment);
		GridView grid = (GridView) activity.findViewById(R.id.mxrgrid_grid);
		// The chosen slot's grid fills with 7 stations.
		await(grid::getAdapter, 7);
	}

	@Test
	public void drawerOpensTheTonesHome() throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// Drawer position 2 is the tones home.
		drawer.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof MXRTonesHomeFragment);
		MXRListView slots = (MXRListView) activity.findViewById(R.id.tonesList);
		await(slots::getAdapter, 7);
	}

	/** A reply the server marks no-store or no-cache is read as any other, only not cached. */
	@Test
	public void uncachedRepliesAreRead() {
		// For both Cache-Control values the parser returns null, so no cache entry is made from
		// the 200 reply.
		for (String control : new String[] {"no-store", "no-cache"})
			assertNull(MXRCacheParser.parseCacheHeaders(new NetworkResponse(200, "{}".getBytes(), Map.of("Cache-Control", control), false)));
	}
}
