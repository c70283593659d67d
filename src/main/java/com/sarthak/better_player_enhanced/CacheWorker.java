/*
 * Runs as a WorkManager job that downloads the first preCacheSize bytes of an http(s) url into the
 * shared player cache. doWork reads the url and size limits from the input Data and refuses
 * non-http uris. It then builds a CacheDataSourceFactory with the given limits and drives a
 * CacheWriter, whose progress callback feeds a CacheProgressListener that holds this worker. Any
 * exception thrown along the way ends the job as failure instead of escaping.
 */
package com.sarthak.better_player_enhanced;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import player.cache.CacheDataSourceFactory;
import player.cache.CacheProgressListener;
import player.cache.HttpSourceUtils;

/**
 * Pre-caches the first preCacheSize bytes of an http(s) url into the player cache.
 */
public final class CacheWorker extends Worker {
    /** The next 10 % step that CacheProgressListener reports. */
    public int lastCacheReportIndex = 0;

    public CacheWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String url = data.getString("url");
        // Missing sizes read as 0.
        long preCacheSize = data.getLong("preCacheSize", 0);
        long maxCacheSize = data.getLong("maxCacheSize", 0);
        long maxCacheFileSize = data.getLong("maxCacheFileSize", 0);
        try {
            Uri uri = Uri.parse(url);
            if (!HttpSourceUtils.isHttpUri(uri)) {
                Log.d("CacheWorker", "Preloading only possible for remote data sources");
                return Result.failure();
            }
            CacheDataSourceFactory factory = new CacheDataSourceFactory(getApplicationContext(),
                    maxCacheSize, maxCacheFileSize, HttpSourceUtils.createHttpFactory(null, null));
            CacheProgressListener progress = new CacheProgressListener(preCacheSize, this, url);
            // The DataSpec covers bytes 0 to preCacheSize - 1, for example 4000 bytes from the
            // start. Only the running bytesCached total reaches the listener, which measures its
            // percentages against preCacheSize.
            new CacheWriter(factory.createDataSource(), new DataSpec(uri, 0, preCacheSize), null,
                    (requestLength, bytesCached, newBytesCached) -> progress.onBytesCached(bytesCached))
                    .cache();
            // cache() returns only after the span is written, so success means the writer
            // finished.
            return Result.success();
        } catch (Exception e) {
            Log.e("CacheWorker", "Failed to pre cache " + url, e);
            return Result.failure();
        }
    }
}
