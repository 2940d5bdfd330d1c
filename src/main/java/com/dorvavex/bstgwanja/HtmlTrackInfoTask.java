package com.dorvavex.bstgwanja;

/**
 * Fetches a live stream's station status. A failure is reported with onError, then the info is
 * shown without metadata.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String, Object> {
    private final MetadataFetcher.ResultCallback callback;
    private String url;

    public HtmlTrackInfoTask(MetadataFetcher.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            return MetadataFetcher.fetch(url);
        } catch (MetadataFetcher.FetchException e) {
            // Returned rather than thrown; onPostExecute tells the two results apart by type.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof MetadataFetcher.FetchException) {
            // Passes the stream URL, not the exception's message, and calls onError before
            // onResult.
            callback.onError(url, ((MetadataFetcher.FetchException) result).code);
            callback.onResult(ShoutcastMetadata.empty());
        } else {
            callback.onResult((ShoutcastMetadata) result);
        }
    }
}
