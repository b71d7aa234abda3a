/*
 * Renders the launcher screen with Robolectric's native graphics and reports what it shows. It
 * builds and shows the activity, waits until rows have loaded and the playlist manager is neither
 * saving nor expanding, then draws the decor view into a bitmap and writes it as a PNG. It finally
 * prints the title, each playlist row, the player bar and each options menu item to standard
 * output.
 */
package com.TorvoRix.music;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, run on Robolectric as Android would run it: builds the launcher screen, writes
 * a picture of its window to target/screen.png and prints its title, rows, player bar and menu.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			final Audio586599 activity = Robolectric.buildActivity(Audio586599.class).setup().visible().get();
			final RecyclerView list = activity.findViewById(R.id.recycler);
			// Any number of rows will do here; the saving and expanding check keeps the picture
			// from catching a list still changing.
			harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
					&& !Audio586599_PlaylistManager.isSavingOrExpanding(activity));
			final View window = activity.getWindow().getDecorView();
			// Sized to the decor view, so at 360 by 640 dp and xhdpi's 2 pixels per dp it is at
			// most 720 by 1280 pixels.
			final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target folder must already
			// exist, as it does after a Maven build.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + activity.getTitle());
			// Reads the adapter's playlist field directly to list each row's title and
			// description.
			final Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
			for (int n = 0; n < playlist.size(); n++) {
				System.out.println("  row " + n + ": " + playlist.getItem(n).title + " - " + playlist.getItem(n).description);
			}
			System.out.println("Player bar: " + text(activity, R.id.track_title) + "  "
					+ text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
			final Menu menu = shadowOf(activity).getOptionsMenu();
			for (int n = 0; n < menu.size(); n++) {
				System.out.println("  menu: " + menu.getItem(n).getTitle());
			}
			System.out.println("Picture: target/screen.png");
		}
	}

	private static CharSequence text(final Audio586599 activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
