/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; it sets no track info fields.
 */
package com.TorvoRix.music;

import android.widget.Toast;

// Couldn't get the info, let user know
final class Audio586599_TrackInfoFailure
		implements Runnable {

				Audio586599_TrackInfoFailure(final Audio586599 owner) {
					this.owner = owner;
				}

				@Override
				public final void run() {

					owner.removeDialog(3);
					Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
				}

				final Audio586599 owner;
			}
