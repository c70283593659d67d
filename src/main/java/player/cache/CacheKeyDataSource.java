/*
 * Forwards every DataSource call to one CacheDataSource that has no upstream, so reads come from
 * the SimpleCache alone. CacheFallbackDataSource creates one of these as the source it turns to
 * when the network fails.
 */
package player.cache;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.IOException;

/**
 * Reads from the cache only: with no upstream, a span the cache lacks fails to open.
 */
public final class CacheKeyDataSource implements DataSource {
    public final CacheDataSource cacheSource;

    public CacheKeyDataSource(SimpleCache cache) {
        // The null upstream is what makes it cache-only. Because no key factory is passed, entries
        // are found by the library's default key for the DataSpec.
        this.cacheSource = new CacheDataSource(cache, null);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        cacheSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return cacheSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return cacheSource.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return cacheSource.getUri();
    }

    @Override
    public void close() throws IOException {
        cacheSource.close();
    }
}
