/*
 * Receives loaded track info and shows it in dialog 2, after removing dialog 3 and stopping the
 * refresh animation. The title and description come from the item, and the shoutcast field is
 * always cleared.
 */
package com.TorvoRix.music;

// Show the track info dialog, leaving artist, album and year blank if no info was loaded
final class Audio586599_TrackInfoCallback
	implements InfoLoadedCallback {

				final AudioItem item;

				Audio586599_TrackInfoCallback(

					final Audio586599 owner, final AudioItem item) {

					this.owner = owner;
					this.item = item;
				}


				@Override
				public final void onInfoLoaded(TrackInfo info) {

					owner.removeDialog(3);
					owner.stopRefreshAnimation();
					owner.trackInfoTitle = item.title;

					// A null info blanks artist, album and year so that values from a previous
					// track are not shown.
					if (info != null) {
						owner.trackInfoArtist = info.artist;
						owner.trackInfoAlbum = info.album;
						owner.trackInfoYear = info.year;
					}
					else {
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
					}

					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					owner.showTrackInfoDialog();
					owner.showingTrackInfo = true;
					owner.enableBackPressedTimer();
					owner.showDialog(2);
				}

				final Audio586599 owner;
			}
