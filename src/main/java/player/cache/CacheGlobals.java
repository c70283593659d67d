/*
 * Process-wide state shared by the pre-cache code: one background worker thread, running jobs
 * keyed by task key, and a handler that posts to the main thread.
 */
package player.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CacheGlobals {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * PreCacheTask removes its own entry when it finishes.
     */
    public static final ConcurrentHashMap<String, PreCacheJob> tasks = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
