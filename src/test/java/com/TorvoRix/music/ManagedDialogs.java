package com.TorvoRix.music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps showDialog's dialogs in a map of its own: removeDialog leaves them showing,
 * a second showDialog skips onPrepareDialog and rotation drops them. This runs Android's own code instead.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject private Activity activity;

	@ForType(Activity.class)
	interface Android {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void removeDialog(int id);
	}

	@Implementation
	protected boolean showDialog(final int id, final Bundle args) {
		return reflector(Android.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(final int id) {
		reflector(Android.class, activity).removeDialog(id);
	}
}
