package com.TorvoRix.music;

// Callback which displays fetched metadata and keeps the message of failed fetches
final class Audio586599_MetadataCallback
	implements MetadataFetchTask.Callback {

			final AudioItem item;

			Audio586599_MetadataCallback(

				final Audio586599 owner, final AudioItem item) {

				this.owner = owner;
				this.item = item;
			}

			@Override public final void onResult(ShoutcastInfo metadata) {
				owner.showTrackInfo(item, metadata);
			}

			@Override public final void onStatus(
				String message, int statusCode) {

				// Only an unreadable or unfetched page stores the message in lastBadHtml; every other
				// status is ignored.
				switch (statusCode) {

					case MetadataFetchTask.STATUS_UNREADABLE:
					case MetadataFetchTask.STATUS_NOT_FETCHED: {
						owner.lastBadHtml = message;
						break;
					}
				}
			}

			final Audio586599 owner;
		}
