/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast. Unlike TrackInfoCallback, it calls prepareTrackInfoDialog before the fields are set.
 */
package com.dorvavex.bstgwanja;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio457504 activity;
	final AudioItem item;

	TrackInfoFailedRunnable(Audio457504 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
