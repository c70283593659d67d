/*
 * Builds CacheDataSource instances over one shared SimpleCache held in PlayerCache.cache, with a
 * bandwidth-metered default upstream that wraps the given HTTP factory. The cache is created
 * lazily on the first createDataSource() call, so maxCacheSize only takes effect for the factory
 * that creates it.
 */
package player.cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;

public final class CacheDataSourceFactory implements DataSource.Factory {
    public final Context context;
    public final long maxCacheSize;
    public final long maxCacheFileSize;
    public final DefaultDataSource.Factory upstreamFactory;

    public CacheDataSourceFactory(
            Context context, long maxCacheSize, long maxCacheFileSize, DefaultHttpDataSource.Factory httpDataSourceFactory) {
        this.context = context;
        this.maxCacheSize = maxCacheSize;
        this.maxCacheFileSize = maxCacheFileSize;
        // The meter is attached as the upstream transfer listener, so every network read it sees
        // feeds its bandwidth estimate.
        DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter.Builder(context).build();
        upstreamFactory =
                new DefaultDataSource.Factory(context, httpDataSourceFactory)
                        .setTransferListener(bandwidthMeter);
    }

    @Override
    public CacheDataSource createDataSource() {
        // shared cache, created once on first use
        if (PlayerCache.cache == null) {
            synchronized (PlayerCache.class) {
                // Checked again under the lock because another thread may have created the cache
                // while this one waited.
                if (PlayerCache.cache == null) {
                    PlayerCache.cache = new SimpleCache(
                            new File(context.getCacheDir(), "betterPlayerCache"),
                            new LeastRecentlyUsedCacheEvictor(maxCacheSize),
                            new StandaloneDatabaseProvider(context));
                }
            }
        }
        // A local copy is read once, so the null check and the use see the same reference.
        SimpleCache simpleCache = PlayerCache.cache;
        if (simpleCache == null) {
            throw new IllegalStateException("Cache can't be null.");
        }
        // Reads from the cache go through FileDataSource and writes go through CacheDataSink,
        // which splits data into files of at most maxCacheFileSize bytes. FLAG_BLOCK_ON_CACHE
        // waits on a locked key instead of going upstream, and FLAG_IGNORE_CACHE_ON_ERROR bypasses
        // the cache after a cache error.
        return new CacheDataSource(
                simpleCache,
                upstreamFactory.createDataSource(),
                new FileDataSource(),
                new CacheDataSink(simpleCache, maxCacheFileSize),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                null);
    }
}
