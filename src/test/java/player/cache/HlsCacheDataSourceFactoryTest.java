/*
 * Checks which DataSource HlsCacheDataSourceFactory returns for each data type number. The setup
 * is a temp-folder SimpleCache, a one-byte ByteArrayDataSource as the local factory, and a
 * LocalServer whose request count shows whether the network was used. Type 4 reads a cached
 * playlist without requests, type 1 returns the local source itself, and type 3 reads a key stored
 * through CacheUtils. Type 2 fetches a segment from the server or, when that fails, from the
 * cache. The three CacheKeyGenerator modes are checked as well.
 */
package player.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HlsCacheDataSourceFactory picks a data source for each HLS data type. */
@RunWith(RobolectricTestRunner.class)
public class HlsCacheDataSourceFactoryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalServer server = new LocalServer();
    /**
     * One shared instance, so assertSame can tell the factory returned it unchanged.
     */
    private final DataSource local = new ByteArrayDataSource(new byte[] {1});
    private SimpleCache cache;

    public HlsCacheDataSourceFactoryTest() throws Exception {
    }

    @After
    public void stop() {
        // Only set by factory(true).
        if (cache != null) cache.release();
        server.close();
    }

    private HlsCacheDataSourceFactory factory(boolean withCache) throws IOException {
        if (withCache) {
            cache = new SimpleCache(folder.newFolder(), new NoOpCacheEvictor(), new StandaloneDatabaseProvider(context));
        }
        // The local factory always hands back the same one-byte source.
        return new HlsCacheDataSourceFactory(withCache ? cache : null, () -> local, new DefaultHttpDataSource.Factory(), "scope", context);
    }

    private void putInCache(String url, byte[] data) throws IOException {
        // Copies the bytes into the cache through a CacheDataSource, stored under the default key
        // for the url.
        new CacheWriter(new CacheDataSource(cache, new ByteArrayDataSource(data)), new DataSpec(Uri.parse(url)), null, null).cache();
    }

    private static byte[] read(DataSource source, String url) throws IOException {
        source.open(new DataSpec(Uri.parse(url)));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    @Test
    public void choosesASourcePerDataType() throws Exception {
        HlsCacheDataSourceFactory factory = factory(true);
        byte[] manifest = "#EXTM3U\n".getBytes();
        // The playlist exists only in the cache; the server answers 404 for this path.
        putInCache(server.url("/live.m3u8"), manifest);
        assertArrayEquals(manifest, read(factory.createDataSource(4), server.url("/live.m3u8")));
        // An uncached playlist throws instead of being fetched, and the zero request count below
        // confirms this.
        assertThrows(IOException.class, () -> read(factory.createDataSource(4), server.url("/other.m3u8")));
        assertEquals(0, server.requests.get());

        assertSame(local, factory.createDataSource(1));

        byte[] key = "0123456789abcdef".getBytes();
        // CacheUtils.readCachedBytes is given the key bytes for this scope and url; type 3 then
        // returns them without any request.
        CacheUtils.readCachedBytes(context, "scope", server.url("/key.bin"), key);
        assertArrayEquals(key, read(factory.createDataSource(3), server.url("/key.bin")));
        assertEquals(0, server.requests.get());

        // A path ending in clip.wav is served over the network.
        assertArrayEquals(server.wav, read(factory.createDataSource(2), server.url("/seg/clip.wav")));
    }

    @Test
    public void networkFailureFallsBackToTheCache() throws Exception {
        HlsCacheDataSourceFactory factory = factory(true);
        byte[] segment = {5, 6, 7};
        // The server answers 404 for /gone.ts, so the cached copy is served; /never.ts is in
        // neither place and throws.
        putInCache(server.url("/gone.ts"), segment);
        assertArrayEquals(segment, read(factory.createDataSource(2), server.url("/gone.ts")));
        assertThrows(IOException.class, () -> read(factory.createDataSource(2), server.url("/never.ts")));

        // With no cache, type 4 reads from the network.
        assertArrayEquals(server.wav, read(factory(false).createDataSource(4), server.url("/clip.wav")));
    }

    @Test
    public void cacheKeyModes() throws Exception {
        DataSpec spec = new DataSpec(Uri.parse("https://a.test/x/seg1.ts?t=1"));
        // Mode 0 uses the given string as the key.
        assertEquals("fixed", new CacheKeyGenerator("fixed", 0).buildCacheKey(spec));
        assertEquals(CacheUtils.computeCacheKey("v", spec.uri.toString()), new CacheKeyGenerator("v", 1).buildCacheKey(spec));
        String segmentKey = new CacheKeyGenerator("v", 2).buildCacheKey(spec);
        // Mode 2 keys a segment by scope and file name only. Host, path and query don't change it,
        // but a different scope or file name does; the key is 43 characters long.
        assertEquals(43, segmentKey.length());
        assertEquals(segmentKey, new CacheKeyGenerator("v", 2).buildCacheKey(new DataSpec(Uri.parse("http://b.test/y/seg1.ts"))));
        assertNotEquals(segmentKey, new CacheKeyGenerator("w", 2).buildCacheKey(spec));
        assertNotEquals(segmentKey, new CacheKeyGenerator("v", 2).buildCacheKey(new DataSpec(Uri.parse("https://a.test/x/seg2.ts"))));
    }
}
