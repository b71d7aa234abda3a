package com.TorvoRix.music;

// Callback which displays fetched metadata and keeps the message of failed fetches
final class Audio586599$16
	implements MetadataFetchTask.Callback {

			final AudioItem item;

			Audio586599$16(

				final Audio586599 owner, final AudioItem item) {

				this.owner = owner;
				this.item = item;
			}

			@Override public final void onResult(ShoutcastInfo metadata) {
				owner.showTrackInfo(item, metadata);
			}

			@Override public final void onStatus(
				String message, int statusCode) {

				// Only status codes -3 and -1 store the message in lastBadHtml; every other status
				// is ignored.
				switch (statusCode) {

					case -3:
					case -1: {
						owner.lastBadHtml = message;
						break;
					}
				}
			}

			final Audio586599 owner;
		}
