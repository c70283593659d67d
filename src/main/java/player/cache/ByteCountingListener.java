package player.cache;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final public class ByteCountingListener implements TransferListener, CacheDataSource.EventListener {
    /**
     * Atomic so e() can read while transfer callbacks add.
     */
    public final AtomicLong upstreamBytes = new AtomicLong();
    public final AtomicLong cacheBytes = new AtomicLong();

    @Override
    public final void a(final BaseDataSource dataSource, final DataSpec dataSpec, final boolean isNetwork) {
    }

    @Override
    public final void b(final BaseDataSource dataSource, final DataSpec dataSpec, final boolean isNetwork) {
    }

    @Override
    public final void c(final BaseDataSource dataSource, final DataSpec dataSpec) {
    }

    @Override
    public final void d(final BaseDataSource dataSource, final DataSpec dataSpec, final boolean isNetwork, final int bytesTransferred) {
        // Only network transfers count; PreCacheTask's byte budget relies on this.
        if (isNetwork) this.upstreamBytes.addAndGet(bytesTransferred);
    }

    /**
     * Returns a fresh snapshot as Longs that does not track later transfers.
     */
    public final Map e() {
        return g8.w_2.d(new f8.e_2[] { new f8.e_2("upstreamBytes", (Long) this.upstreamBytes.get()), new f8.e_2("cacheBytes", (Long) this.cacheBytes.get()) });
    }
}
