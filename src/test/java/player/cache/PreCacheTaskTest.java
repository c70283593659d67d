/*
 * Drives PreCacheTask on CacheGlobals.executor against a LocalServer and reads the status map it
 * posts. Each run registers its PreCacheJob in CacheGlobals.tasks under cacheName plus path and
 * checks that the task removed it. The cases are a full pre-cache followed by a second url
 * answered from the cache with no request, a 3000-byte budget, a job cancelled before it starts,
 * and a 404. The last case is a slow transfer that the watchdog cancels after 20 seconds of
 * main-looper time.
 */
package player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PreCacheTask reads a url into the segment cache within a network byte budget. */
@RunWith(RobolectricTestRunner.class)
public class PreCacheTaskTest {
    private final LocalServer server = new LocalServer();

    public PreCacheTaskTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /** Submits the task as the plugin does; returns its future and the Result it posts to. */
    private Future<?> submit(PreCacheJob job, String cacheName, String path, long maxBytes, Recorder result) {
        // For example, budget plus /clip.wav gives budget/clip.wav; preCache later checks the task
        // removed this key.
        String taskKey = cacheName + path;
        CacheGlobals.tasks.put(taskKey, job);
        return CacheGlobals.executor.submit(new PreCacheTask(job, new HashMap<>(), RuntimeEnvironment.getApplication(),
                cacheName, job.cancelled, Uri.parse(server.url(path)), maxBytes, taskKey, result));
    }

    private Map<?, ?> preCache(PreCacheJob job, String cacheName, String path, long maxBytes) throws Exception {
        Recorder result = new Recorder();
        // A 30 s limit makes a hung task fail the test instead of blocking it. Idling afterwards
        // delivers the posted map.
        submit(job, cacheName, path, maxBytes, result).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CacheGlobals.tasks.containsKey(cacheName + path));
        return (Map<?, ?>) result.received.get(0);
    }

    @Test
    public void preCachesThenReadsFromTheCache() throws Exception {
        PreCacheJob job = new PreCacheJob();
        // 1 << 20 is a 1 MiB budget, above the 8044-byte WAV.
        Map<?, ?> first = preCache(job, "complete", "/a/clip.wav", 1 << 20);
        assertEquals("complete", first.get("status"));
        assertEquals((long) server.wav.length, first.get("downloadedBytes"));
        // the watchdog went with the task
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(job.cancelled.get());

        int requests = server.requests.get();
        // A different path under the same cache name, both ending in clip.wav, reports every byte
        // as already cached, with nothing downloaded and no new request.
        Map<?, ?> again = preCache(new PreCacheJob(), "complete", "/b/clip.wav", 1 << 20);
        assertEquals("complete", again.get("status"));
        assertEquals(0L, again.get("downloadedBytes"));
        assertEquals((long) server.wav.length, again.get("cachedBytes"));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void stopsAtTheBudget() throws Exception {
        Map<?, ?> map = preCache(new PreCacheJob(), "budget", "/clip.wav", 3000);
        assertEquals("budgetReached", map.get("status"));
        // The budget stops the transfer at or below 3000 of the 8044 bytes.
        assertTrue((Long) map.get("downloadedBytes") <= 3000);
    }

    @Test
    public void cancelledOrMissingFiles() throws Exception {
        PreCacheJob cancelled = new PreCacheJob();
        cancelled.cancel();
        assertEquals("cancelled", preCache(cancelled, "cancel", "/clip.wav", 1 << 20).get("status"));
        // A job cancelled beforehand never reaches the server.
        assertEquals(0, server.requests.get());
        // /none.wav gets a 404 and is reported as failed.
        assertEquals("failed", preCache(new PreCacheJob(), "missing", "/none.wav", 1 << 20).get("status"));
    }

    @Test
    public void watchdogCancelsASlowTransfer() throws Exception {
        // A 300 ms pause after each of the 8 chunks makes the body take about 2.4 s of real time.
        server.chunkDelayMs = 300;
        PreCacheJob job = new PreCacheJob();
        Recorder result = new Recorder();
        Future<?> task = submit(job, "slow", "/clip.wav", 1 << 20, result);
        // Waits up to about 10 s for the request to begin, so the watchdog fires mid-transfer.
        for (int i = 0; i < 1000 && server.requests.get() == 0; i++) Thread.sleep(10);
        // 20 s of looper time is enough for the watchdog to cancel the job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(job.cancelled.get());
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> map = (Map<?, ?>) result.received.get(0);
        assertEquals("cancelled", map.get("status"));
        // Only part of the body was downloaded before the cancel.
        assertTrue((Long) map.get("downloadedBytes") < server.wav.length);
    }
}
