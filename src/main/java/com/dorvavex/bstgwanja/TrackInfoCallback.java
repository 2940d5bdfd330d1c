/*
 * Fills the activity's track-info fields and shows dialog 2, after removing dialog 3 and
 * dismissing the track-info progress. Title and description always come from the item, while
 * artist, album and year come from the metadata. A null metadata blanks those three fields, and
 * the shoutcast field is always blanked.
 */
package com.dorvavex.bstgwanja;

final class TrackInfoCallback implements TrackMetadataListener {
	final Audio457504 activity;
	final AudioItem item;

	TrackInfoCallback(Audio457504 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = this.item.title;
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
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
