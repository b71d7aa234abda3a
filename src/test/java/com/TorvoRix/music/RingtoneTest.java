/*
 * Drives the music screen under Robolectric through each row's context menu to set the ringtone,
 * notification and alarm sounds, to share, and to answer the permission prompts these need, then
 * checks what the service broadcasts and what the system settings hold. open() must run first in
 * each test: it mounts storage, builds the activity, waits for its four rows and registers a local
 * receiver that appends every RINGTONE_SET or ERROR intent to the shared results list. pick() goes
 * through menu() to long-press a row and click an entry by its title, and result() then waits for
 * the next intent past those already counted. grant() sets the write-settings app-op and the
 * storage permission, while confirm() and answerStorage() act as the user on the screen's
 * explanation dialog and on the system permission dialog.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Share, set as ringtone / notification / alarm with its permission flow, SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on the screen
public class RingtoneTest {
	/**
	 * The trailing dot lets result() strip the prefix and compare the bare action, so the action
	 * ending in RINGTONE_SET comes out as "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.TorvoRix.music.SetRingtoneService.";
	/**
	 * Indexes line up with the types, folders and flags arrays of the first test: 0 is ringtone, 1
	 * is notification and 2 is alarm.
	 */
	private static final String[] TITLES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
	/**
	 * Every intent the receiver gets, in arrival order; result() indexes into it by count, so the
	 * receiver must be registered before the first pick.
	 */
	private final List<Intent> results = new ArrayList<>();
	/**
	 * Kept so that a test can drive the lifecycle itself (pause, stop, restart, resume) around a
	 * trip to the settings screen.
	 */
	private ActivityController<Audio586599> screen;

	/** Starts the app as a new user would, storage mounted, and listens for the service's results. */
	private Audio586599 open(final AppHarness harness) {
		// Set before the activity is built; one test later sets it to unmounted to reach the
		// no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audio586599.class).setup().visible();
		final Audio586599 activity = screen.get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// Tests rely on four rows: 0 and 1 are asset tracks, 2 is the remote track served by the
		// harness and 3 is the live stream.
		harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
		final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// A filter matches an intent only if it holds every category the intent carries, so an
		// intent sent with CATEGORY_DEFAULT would be dropped without this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(final Context context, final Intent intent) { results.add(intent); }
		}, filter);
		return activity;
	}

	/** Long-presses a row and returns the titles of the context menu that opens. */
	private static List<String> menu(final Audio586599 activity, final int row) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// performLongClick is true only if a handler took the press, so a row without a context
		// menu fails here rather than later.
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The context menu is a framework AlertDialog, unlike the support-library dialog that
		// confirm() reads.
		final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	/** Picks an entry ("Set as ringtone", "Share", ...) from a row's context menu. */
	private static void pick(final Audio586599 activity, final int row, final String title) {
		// Each call opens a new menu, and clickOnItem below acts on that same latest dialog.
		final int index = menu(activity, row).indexOf(title);
		// The title doubles as the failure message, so a missing entry (such as the ringtone entry
		// with telephony off) is named.
		assertTrue(title, index >= 0);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	/** Checks the screen's explanation dialog and taps OK. */
	private static void confirm(final String message) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the OK click queued, such as the permission request or
		// the settings intent, before the test checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Denied write-settings access is set as MODE_ERRORED for this uid and package; calling again
	 * mid-test changes the answers the screen sees on its next check.
	 */
	private static void grant(final AppHarness harness, final boolean writeSettings, final boolean storage) {
		shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), harness.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (storage) {
			shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			shadowOf(harness.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** Checks the screen's storage permission request and answers it as the system's dialog would. */
	private static void answerStorage(final Audio586599 activity, final int requestCode, final int grant) {
		final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(storage, request.requestedPermissions);
		// The storage test expects code 1 for the ringtone request and 3 for the alarm request.
		assertEquals(requestCode, request.requestCode);
		// Delivers the two extras as arrays of equal length, name and result at the same index,
		// with grant being PERMISSION_GRANTED or PERMISSION_DENIED.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
	}

	private static byte[] read(final InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	private static Uri sound(final AppHarness harness, final int type) {
		// Reads the current default for the type from system settings; null when none has been
		// set, which the storage test relies on.
		return RingtoneManager.getActualDefaultRingtoneUri(harness.app, type);
	}

	/** Waits for the service's next result and returns its action name. */
	private String result(final AppHarness harness) {
		// Taking the count before waiting makes the method return the first new intent, not the
		// latest, if several arrive together.
		final int count = results.size();
		harness.until(() -> results.size() > count);
		return results.get(count).getAction().substring(SERVICE.length());
	}

	@Test
	public void setsEachSoundToACopyOfTheTrackInItsFolder() throws IOException {
		try (AppHarness harness = new AppHarness()) {
			// Seven bytes that differ from the asset, so matching them proves the downloaded file
			// was used.
			final byte[] remote = {'R', 'I', 'F', 'F', 1, 2, 3};
			// Row 2's URL, answered with status 200 and a WAV content type.
			harness.serve("/remote_track.wav", 200, "audio/x-wav", remote);
			grant(harness, true, true);
			final Audio586599 activity = open(harness);
			final byte[] asset = read(harness.app.getAssets().open("audio/track_1.wav"));
			final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
			final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
			final String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
			// For each n the loop picks TITLES[n] on row 0 and checks the default of types[n]: its
			// bytes equal the asset, its title is First Tone, its path lies in folders[n], and
			// only flags[n] is 1, so for n = 1 IS_NOTIFICATION is 1 and the other two flags are 0.
			for (int n = 0; n < 3; n++) {
				pick(activity, 0, TITLES[n]);
				assertEquals("RINGTONE_SET", result(harness));
				final Uri uri = sound(harness, types[n]);
				assertArrayEquals(asset, read(harness.app.getContentResolver().openInputStream(uri)));
				try (Cursor row = harness.app.getContentResolver().query(uri, null, null, null, null)) {
					assertTrue(row.moveToFirst());
					assertEquals("First Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
					final String path = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					assertTrue(path, path.contains("/" + folders[n] + "/track_1"));
					for (int f = 0; f < 3; f++) {
						assertEquals(flags[f], f == n ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
					}
				}
			}
			// A remote track is downloaded first.
			pick(activity, 2, TITLES[0]);
			assertEquals("RINGTONE_SET", result(harness));
			// The ringtone default now holds the remote bytes, so the earlier ringtone set from
			// row 0 has been replaced.
			assertArrayEquals(remote, read(harness.app.getContentResolver().openInputStream(sound(harness, RingtoneManager.TYPE_RINGTONE))));
		}
	}

	@Test
	public void failureBroadcastsErrorAndKeepsTheDefault() throws IOException {
		try (AppHarness harness = new AppHarness()) {
			// The remote track's URL now answers 200 with an HTML page, for which the test expects
			// the service to report ERROR.
			harness.serve("/remote_track.wav", 200, "text/html", "<html>login</html>".getBytes());
			grant(harness, true, true);
			final Audio586599 activity = open(harness);
			// A first successful set gives a notification default to compare against after the
			// failure.
			pick(activity, 1, TITLES[1]);
			assertEquals("RINGTONE_SET", result(harness));
			final Uri before = sound(harness, RingtoneManager.TYPE_NOTIFICATION);

			pick(activity, 2, TITLES[1]);
			assertEquals("ERROR", result(harness));
			// Index 1 is the second intent, the error, whose message extra must not be empty.
			assertTrue(results.get(1).getStringExtra("com.TorvoRix.music.extra.ERROR_MESSAGE").length() > 0);
			assertEquals(before, sound(harness, RingtoneManager.TYPE_NOTIFICATION));
		}
	}

	@Test
	public void writeSettingsAccessGoesThroughTheSettingsScreen() {
		try (AppHarness harness = new AppHarness()) {
			// Only write-settings access is missing here; storage is granted.
			grant(harness, false, true);
			final Audio586599 activity = open(harness);
			pick(activity, 0, TITLES[1]);
			confirm("Access to system settings is needed to change the sound.");
			final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// Settings open on the app's own package, with request code 50.
			assertEquals("package:com.TorvoRix.music", settings.intent.getDataString());
			assertEquals(50, settings.requestCode);

			// The user leaves for the settings screen, allows the access and comes back.
			screen.pause().stop();
			grant(harness, true, true);
			screen.restart();
			// The result comes back as RESULT_CANCELED with no data, so the pending set must go on
			// from access re-checked after the return, not from the result code.
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			screen.resume();
			assertEquals("RINGTONE_SET", result(harness));
			assertTrue(sound(harness, RingtoneManager.TYPE_NOTIFICATION) != null);
		}
	}

	@Test
	public void storagePermissionDeniedSetsNothingGrantedFinishesTheRequest() {
		try (AppHarness harness = new AppHarness()) {
			grant(harness, true, false);
			final Audio586599 activity = open(harness);
			pick(activity, 0, TITLES[0]);
			// The first request is refused, so the ringtone set it was for must not happen.
			answerStorage(activity, 1, PackageManager.PERMISSION_DENIED);
			// Asked again after a refusal, the screen explains first.
			shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
			pick(activity, 0, TITLES[2]);
			confirm("Storage access is needed to save the sound.");
			grant(harness, true, true);
			answerStorage(activity, 3, PackageManager.PERMISSION_GRANTED);
			assertEquals("RINGTONE_SET", result(harness));
			// The service works in order, so a ringtone started by the denial would be set by now.
			assertTrue(sound(harness, RingtoneManager.TYPE_ALARM) != null);
			assertNull(sound(harness, RingtoneManager.TYPE_RINGTONE));
			// A single result in total shows that the refused ringtone request was dropped, not
			// kept for later.
			assertEquals(1, results.size());
		}
	}

	@Test
	public void refusesLiveStreamRingtoneWithoutTelephonyAndUnmountedStorage() {
		try (AppHarness harness = new AppHarness()) {
			grant(harness, true, true);
			final Audio586599 activity = open(harness);
			// Row 3 is the live stream; the refusal is a toast, and nothing reaches the service.
			pick(activity, 3, TITLES[0]);
			assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());

			// Without a phone the ringtone entry leaves the menu while notification and alarm
			// remain; menu() leaves its dialog open, so it is dismissed before the next
			// long-press.
			shadowOf(harness.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			final List<String> titles = menu(activity, 0);
			assertFalse(titles.contains(TITLES[0]));
			assertTrue(titles.contains(TITLES[1]) && titles.contains(TITLES[2]));
			ShadowDialog.getLatestDialog().dismiss();

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			pick(activity, 0, TITLES[2]);
			assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shareSendsTheListeningText() {
		try (AppHarness harness = new AppHarness()) {
			final Audio586599 activity = open(harness);
			// The options-menu Share gives only the title, while the row 2 entry below adds the
			// track's URL after its title.
			shadowOf(activity).clickMenuItem(R.id.share);
			assertShare(activity, "Listening to First Tone");
			pick(activity, 2, "Share");
			assertShare(activity, "Listening to Remote Tone " + AppHarness.BASE_URL + "/remote_track.wav");
		}
	}

	private static void assertShare(final Audio586599 activity, final String text) {
		// Takes the next started activity, so each call consumes one intent in the order they were
		// started.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
