/*
 * Holds a single process-wide SimpleCache for HLS segments and builds CacheDataSource factories
 * over it. getOrCreateCache creates the cache on first call; createCacheFactory wires the given
 * upstream factory and byte counter to it. Keys use mode 2 of CacheKeyGenerator, so they come from
 * the namespace and the last path segment.
 */
package player.cache;

import android.content.Context;
import android.util.Log;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public final class SegmentCacheProvider {
    /**
     * One instance per directory is kept, since SimpleCache locks its folder and a second instance
     * on the same folder fails.
     */
    public static SimpleCache sharedCache;
    public static final SegmentCacheProvider instance = new SegmentCacheProvider();

    /**
     * Synchronized on the instance so concurrent first calls create only one cache. 1073741824 is
     * 1024³ bytes, a 1 GiB LRU limit.
     */
    public final synchronized SimpleCache getOrCreateCache(Context applicationContext) {
        if (sharedCache == null) {
            sharedCache =
                    new SimpleCache(
                            new File(applicationContext.getCacheDir(), "betterPlayerHlsSegments"),
                            new LeastRecentlyUsedCacheEvictor(1073741824L),
                            new StandaloneDatabaseProvider(applicationContext));
        }
        return sharedCache;
    }

    public final CacheDataSource.Factory createCacheFactory(
            Context context,
            String cacheKeyNamespace,
            DataSource.Factory upstreamFactory,
            ByteCountingListener byteCounter) {
        SimpleCache cache;
        try {
            Context appCtx = context.getApplicationContext();
            cache = getOrCreateCache(appCtx);
        } catch (Exception e) {
            String type = e.getClass().getSimpleName();
            Log.w("HlsSegmentCache", "Cache unavailable: " + type);
            return null;
        }
        CacheDataSource.Factory factory = new CacheDataSource.Factory();
        factory.setCache(cache);
        factory.setUpstreamDataSourceFactory(upstreamFactory);
        factory.setEventListener(byteCounter);
        // Blocks on a locked key instead of bypassing the cache, and bypasses the cache after a
        // cache error.
        factory.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        factory.setCacheKeyFactory(new CacheKeyGenerator(cacheKeyNamespace, 2));
        return factory;
    }
}
