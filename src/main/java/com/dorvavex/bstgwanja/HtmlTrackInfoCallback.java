package com.dorvavex.bstgwanja;

/**
 * Only ERROR_UNREADABLE and ERROR_UNREACHABLE keep their message, stored as lastErrorHtml on the
 * activity; every other code is dropped without effect.
 */
final class HtmlTrackInfoCallback implements MetadataFetcher.ResultCallback {
	final Audio457504 activity;
	final AudioItem item;

	HtmlTrackInfoCallback(Audio457504 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// Also called after a failed fetch, with empty metadata.
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String errorMsg, int statusCode) {
		// ERROR_BAD_URL and unknown codes leave lastErrorHtml unchanged.
		switch (statusCode) {
		case MetadataFetcher.ERROR_UNREADABLE:
		case MetadataFetcher.ERROR_UNREACHABLE:
			this.activity.lastErrorHtml = errorMsg;
			break;
		default:
			return;
		}
	}
}
