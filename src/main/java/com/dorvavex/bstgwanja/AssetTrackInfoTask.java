/*
 * Reads a track's tags from an asset file descriptor and passes the result to the listener.
 * doInBackground wraps the descriptor in a Source that points a MediaMetadataRetriever at the
 * descriptor's byte range. It lets readTags do the reading, then closes the descriptor.
 * onPostExecute hands the returned metadata to the listener.
 */
package com.dorvavex.bstgwanja;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        TrackMetadata metadata = readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        });
        // The descriptor is closed only after readTags returns, because the retriever reads
        // through it. A failing close is ignored and the tags are still returned.
        try {
            afd.close();
        } catch (IOException e) {
            // Already closed.
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
