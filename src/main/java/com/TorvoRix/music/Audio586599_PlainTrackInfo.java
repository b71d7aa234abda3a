/*
 * Runnable that removes dialog 3, stops the refresh animation and opens dialog 2 with only the
 * item's title and description. It first clears the artist, album, year and shoutcast fields so
 * that values from an earlier track do not show.
 */
package com.TorvoRix.music;

// Show the track info dialog with only the item's title and description
final class Audio586599_PlainTrackInfo
	implements Runnable {

				final AudioItem item;

				Audio586599_PlainTrackInfo(

					final Audio586599 owner, final AudioItem item) {

					this.owner = owner;
					this.item = item;
				}

				@Override
				public final void run() {

					owner.removeDialog(3);
					owner.stopRefreshAnimation();
					owner.enableBackPressedTimer();
					owner.trackInfoTitle = item.title;
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					owner.showTrackInfoDialog();
					owner.showingTrackInfo = true;
					owner.showDialog(2);
				}

				final Audio586599 owner;
			}
