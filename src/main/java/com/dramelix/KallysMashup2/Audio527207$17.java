package com.dramelix.KallysMashup2;

final class Audio527207$17 implements MetadataCallback {
	final Audio527207 this$0;
	final AudioItem val$item;

	Audio527207$17(Audio527207 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null metadata leaves artist, album and year as empty strings, never null.
		if (metadata != null) {
			String artist = metadata.artist;
			String album = metadata.album;
			String year = metadata.year;
			this.this$0.trackInfoArtist = artist;
			this.this$0.trackInfoAlbum = album;
			this.this$0.trackInfoYear = year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoDisplay();
		// The ready flag is set only after the display update, and dialog 2 is shown last, once
		// every field is filled.
		this.this$0.showingTrackInfo = true;
		this.this$0.resetPlaybackState();
		this.this$0.showDialog(2);
	}
}
