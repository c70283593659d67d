/*
 * Builds cache keys in one of three modes, chosen by the mode passed in with value.
 */
package player.cache;

import android.util.Base64;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;

import java.security.MessageDigest;

import kotlin.text.Charsets;

public final class CacheKeyGenerator implements CacheKeyFactory {
    public final int mode;
    public final String value;

    @Override
    public String buildCacheKey(final DataSpec spec) {
        try {
            // Mode 0 returns value as is, as in readCachedBytes, which passes a precomputed key.
            // Mode 1 hashes value with the full URI. Any other mode hashes value, a NUL and the
            // last path segment, so the same segment name under different paths shares one entry
            // within a namespace.
            switch (mode) {
                case 0:
                    return value;
                case 1:
                    return CacheUtils.computeCacheKey(value, spec.uri.toString());
                default: {
                    // A URI with no path segments puts the text "null" into the hashed string.
                    byte[] bytes = (value + "\0" + spec.uri.getLastPathSegment()).getBytes(Charsets.UTF_8);
                    return Base64.encodeToString(
                            MessageDigest.getInstance("SHA-256").digest(bytes),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                }
            }
        } catch (Throwable t) {
            // Lets checked exceptions from the digest leave buildCacheKey, which declares none.
            throw rethrow(t);
        }
    }

    public CacheKeyGenerator(final String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    // rethrows checked exceptions unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
