/*
 * A static volatile holder, so every thread sees the one cache once it is set.
 */
package player.cache;

import androidx.media3.datasource.cache.SimpleCache;

/**
 * The player cache shared by every CacheDataSourceFactory, opened once on first use.
 */
public final class PlayerCache {
    public static volatile SimpleCache cache;
}
