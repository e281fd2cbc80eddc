/*
 * Once a track's tags arrive, this callback fills the audio screen's track-info fields from the
 * item's title and description and from those tags. It then swaps dialog 3 for dialog 2.
 */
package com.dramelix.KallysMashup2;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio527207 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio527207 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);

		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null means the track has no tags, so artist, album and year are set to "" instead of
		// null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		// Unlike ShowTrackInfoWithoutMetadata, the request is forgotten only after the fields are
		// filled.
		activity.forgetInfoRequest();
		activity.showDialog(2);
	}
}
