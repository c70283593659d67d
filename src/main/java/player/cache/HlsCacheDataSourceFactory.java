package player.cache;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;

/**
 * Chooses a data source for each HLS data type.
 */
public final class HlsCacheDataSourceFactory implements HlsDataSourceFactory {
    public final SimpleCache cache;
    public final DataSource.Factory localFactory;
    public final String cacheKey;
    public final DataSource.Factory networkFactory;
    public final Context context;

    public HlsCacheDataSourceFactory(SimpleCache cache, DataSource.Factory localFactory, DataSource.Factory networkFactory, String cacheKey, Context context) {
        this.cache = cache;
        this.localFactory = localFactory;
        this.networkFactory = networkFactory;
        this.cacheKey = cacheKey;
        this.context = context;
    }

    /**
     * The manifest type is checked first. With no cache, it falls through to the network path.
     */
    @Override
    public DataSource createDataSource(int dataType) {
        // The manifest is served from the cache only
        SimpleCache cacheObj = this.cache;
        if (cacheObj != null && dataType == C.DATA_TYPE_MANIFEST) {
            return new CacheKeyDataSource(cacheObj);
        }

        // Media skips both the network source and the cache wrapper.
        if (dataType == C.DATA_TYPE_MEDIA) {
            return localFactory.createDataSource();
        }

        // This is built before the segment cache, so a failure below still leaves a usable source.
        DataSource networkDataSource = networkFactory.createDataSource();

        // With a cacheKey, DRM data is read through the segment cache
        if (this.cacheKey != null && dataType == C.DATA_TYPE_DRM) {
            try {
                CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory();
                SegmentCacheProvider store = SegmentCacheProvider.instance;
                Context applicationContext = this.context.getApplicationContext();
                cacheFactory.setCache(store.getOrCreateCache(applicationContext));
                cacheFactory.setCacheKeyFactory(new CacheKeyGenerator(this.cacheKey, 1));
                cacheFactory.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                DataSource upstream = networkDataSource;
                // The lambda needs an effectively final copy, and every call returns this same
                // instance.
                cacheFactory.setUpstreamDataSourceFactory(() -> upstream);
                networkDataSource = cacheFactory.createDataSource();
            } catch (Exception e) {
                // Keep the uncached network source
            }
        }

        // Wrap with the cache-backed source when a cache is present
        if (this.cache != null) {
            // This applies to the plain network source and the segment-cached one alike.
            return new CacheFallbackDataSource(networkDataSource, this.cache);
        }

        return networkDataSource;
    }
}
