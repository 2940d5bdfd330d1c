/*
 * Runs readTags on the AsyncTask background thread for the URL given to execute, then hands the
 * tags, or null, to the listener on the main thread.
 */
package com.dorvavex.bstgwanja;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class TrackInfoLoader extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public TrackInfoLoader(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only the first URL is read; with none, the index error is a RuntimeException
                // that readTags turns into null.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
