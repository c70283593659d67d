/*
 * Counts the bytes one cache-backed read pulls from the network and the bytes it serves from the
 * cache. It listens as a transfer listener on the upstream HTTP source and as an event listener on
 * the CacheDataSource. Callbacks add to two atomic counters, which snapshot() reads.
 */
package player.cache;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.collections.MapsKt;

final public class ByteCountingListener implements TransferListener, CacheDataSource.EventListener {
    /**
     * Atomic so snapshot() can read while transfer callbacks add.
     */
    public final AtomicLong upstreamBytes = new AtomicLong();
    /**
     * Total of cachedBytesRead over all cache-read events; only onCachedBytesRead adds to it.
     */
    public final AtomicLong cacheBytes = new AtomicLong();

    @Override
    public final void onTransferInitializing(final DataSource dataSource, final DataSpec dataSpec, final boolean isNetwork) {
    }

    @Override
    public final void onTransferStart(final DataSource dataSource, final DataSpec dataSpec, final boolean isNetwork) {
    }

    @Override
    public final void onTransferEnd(final DataSource dataSource, final DataSpec dataSpec, final boolean isNetwork) {
    }

    @Override
    public final void onBytesTransferred(final DataSource dataSource, final DataSpec dataSpec, final boolean isNetwork, final int bytesTransferred) {
        // Only network transfers count, so a chunk served from a local source leaves upstreamBytes
        // unchanged.
        if (isNetwork) this.upstreamBytes.addAndGet(bytesTransferred);
    }

    @Override
    public final void onCachedBytesRead(final long cacheSizeBytes, final long cachedBytesRead) {
        // cacheSizeBytes is ignored; only the amount just read is added.
        this.cacheBytes.addAndGet(cachedBytesRead);
    }

    @Override
    public final void onCacheIgnored(final int reason) {
    }

    /**
     * Each counter is read by its own get(), so the two values can come from slightly different
     * moments while a transfer is still running.
     */
    public final Map snapshot() {
        return MapsKt.mapOf(new Pair[] { new Pair("upstreamBytes", this.upstreamBytes.get()), new Pair("cacheBytes", this.cacheBytes.get()) });
    }
}
