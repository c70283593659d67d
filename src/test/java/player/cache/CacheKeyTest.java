/*
 * Tests the key store by submitting DeferredTask kind 0 to CacheUtils.executor, with the store
 * flag choosing write or read. Draining the main looper then delivers the posted result into a
 * Recorder. The cases check a round trip and that lookups ignore host, parameter order and
 * auth_key. They also check that scope and parameter values still matter, check the key-v2 hex
 * form of computeCacheKey, and check that an empty scope or a key that is not 16 bytes answers
 * error:failed.
 */
package player.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeferredTask kind 0 stores a 16-byte key for a url in a scope and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class CacheKeyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the task on CacheUtils' executor as the plugin does and returns what it posted. */
    private Object run(boolean store, String scope, String url, byte[] bytes) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("scope", scope);
        args.put("url", url);
        args.put("bytes", bytes);
        Recorder result = new Recorder();
        // get() waits for the background task; idling the main looper then delivers what it posted
        // there. Exactly one reply is expected.
        CacheUtils.executor.submit(new DeferredTask(0, new MethodCall("key", args), context, result, store)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.received.size());
        return result.received.get(0);
    }

    private static byte[] key(int seed) {
        byte[] key = new byte[16];
        // Gives a deterministic key that differs per seed; for example, seed 1 gives bytes 31, 48,
        // 65 and so on.
        for (int i = 0; i < 16; i++) key[i] = (byte) (seed * 31 + i * 17);
        return key;
    }

    @Test
    public void storesAKeyAndReadsItBack() throws Exception {
        String url = "https://cdn.test/v/key.bin?b=2&a=1";
        // A store replies null, and the read afterwards returns the same bytes.
        assertNull(run(true, "scope1", url, key(1)));
        assertArrayEquals(key(1), (byte[]) run(false, "scope1", url, null));
    }

    @Test
    public void keyRulesLeaveOutAuthKeyAndSortParameters() throws Exception {
        String url = "https://cdn.test/v/rules.bin?x=1&y=2";
        run(true, "scopeA", url, key(2));
        run(true, "scopeB", url, key(3));
        // Another host, reordered parameters and an extra auth_key still find scopeA's key, while
        // the same url in scopeB keeps its own.
        assertArrayEquals(key(2), (byte[]) run(false, "scopeA", "https://other.host/v/rules.bin?y=2&auth_key=s&x=1", null));
        assertArrayEquals(key(3), (byte[]) run(false, "scopeB", url, null));
        // A changed parameter value finds no key.
        assertNull(run(false, "scopeA", "https://cdn.test/v/rules.bin?x=1&y=3", null));
        assertEquals(CacheUtils.computeCacheKey("s", "/p?a=1&b=2"), CacheUtils.computeCacheKey("s", "http://h/p?b=2&auth_key=z&a=1"));
        assertNotEquals(CacheUtils.computeCacheKey("s", "/p"), CacheUtils.computeCacheKey("t", "/p"));
        // A key is key-v2: followed by 64 lowercase hex characters.
        assertTrue(CacheUtils.computeCacheKey("s", "/p").matches("key-v2:[0-9a-f]{64}"));
    }

    @Test
    public void emptyScopeOrWrongLengthFails() throws Exception {
        assertEquals("error:failed", run(true, "", "https://cdn.test/k", key(4)));
        // A 15-byte key is refused just like an empty scope.
        assertEquals("error:failed", run(true, "scope", "https://cdn.test/k", new byte[15]));
        assertEquals("error:failed", run(false, "", "https://cdn.test/k", null));
    }
}
