/*
 * Wraps a network DataSource with a cache-only fallback. open tries the network first; on
 * IOException it closes the network source and reopens the same DataSpec from the cache. The
 * current field remembers which source opened, so read, getUri and close go to that source until
 * close clears it.
 */
package player.cache;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.IOException;

/**
 * Opens the network source; when that fails, serves the span from the cache only.
 */
public final class CacheFallbackDataSource implements DataSource {
    public final DataSource network;
    public final CacheKeyDataSource cacheOnly;
    private DataSource current;

    public CacheFallbackDataSource(DataSource network, SimpleCache cache) {
        this.network = network;
        this.cacheOnly = new CacheKeyDataSource(cache);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Both sources get the listener, since either may end up serving a span.
        network.addTransferListener(transferListener);
        cacheOnly.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try {
            current = network;
            return network.open(dataSpec);
        } catch (IOException networkError) {
            // The failed network source is closed before the switch. If the cache open also
            // throws, that exception goes to the caller.
            network.close();
            current = cacheOnly;
            return cacheOnly.open(dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return current.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public void close() throws IOException {
        if (current != null) current.close();
        // Cleared so getUri reports null after close.
        current = null;
    }
}
