/*
 * Checks the screen's first state and its teardown in one pass. Saved repeat and playlist modes
 * are written to shared preferences before the activity is built, then the test waits for four
 * rows and reads the player bar, the repeat icon and the shuffle menu item. It ends by destroying
 * the activity and checking that the list has let go of its adapter.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen opens, "Go to current track", and the list that lets go of its adapter. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	private static String text(final Audio586599 activity, final int id) {
		// Casts to TextView, so it fails with a ClassCastException if the id names another kind of
		// view.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithRowsIdleBarAndSavedModes() {
		final AppHarness harness = new AppHarness();
		// commit() writes synchronously, so the values are stored before onCreate; ONE_TRACK shows
		// up as the repeat-one icon and SHUFFLE as the checked shuffle item.
		harness.app.getSharedPreferences("com.TorvoRix.music.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		final ActivityController<Audio586599> controller = Robolectric.buildActivity(Audio586599.class).setup().visible();
		final Audio586599 activity = controller.get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// The cache service is started as well as bound, so that it outlives the screen's unbinding.
		assertTrue(shadowOf(harness.app).getAllStartedServices().stream()
				.anyMatch(intent -> "com.TorvoRix.music.AudioCache.action.START".equals(intent.getAction())));
		harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

		assertEquals("Music Player", activity.getTitle().toString());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		final ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(activity.findViewById(R.id.contentAdLayout) != null);

		// Asked for with nothing playing, the screen answers with a toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// The list is a DetachingRecyclerView, which drops its adapter when it leaves the window.
		assertTrue(list instanceof DetachingRecyclerView);
		// Destroying takes the list out of the window, which is when it drops its adapter.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
		harness.close();
	}
}
