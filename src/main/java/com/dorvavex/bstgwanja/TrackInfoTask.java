package com.dorvavex.bstgwanja;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info, cancelled when the progress dialog is.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Points a retriever at a track. */
    interface Source {
        /**
         * Throwing here makes readTags return null.
         */
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The artist, album and year tags of the track, or null when they cannot be read. */
    static TrackMetadata readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws here, and readTags then returns null.
            source.setOn(retriever);
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Tags missing from the track stay null.
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
