/*
 * Runs CacheWorker through a test WorkManager on a SynchronousExecutor against a LocalServer. The
 * cases check that a 4000-byte pre-cache stores exactly the first 4000 bytes and logs 100%, and
 * that non-http urls fail before any request. Calling CacheProgressListener directly, they also
 * check that progress logs only when a further 10% step is reached.
 */
package player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sarthak.better_player_enhanced.CacheWorker;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** WorkManager runs CacheWorker, which pre-caches the start of a url into the player cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every test gets its own server, which stop
     * closes.
     */
    private final LocalServer server = new LocalServer();

    /**
     * Declared because the LocalServer field initializer throws IOException.
     */
    public CacheWorkerTest() throws Exception {
    }

    @Before
    public void initWorkManager() {
        // SynchronousExecutor runs the worker inside enqueue, so the state read afterwards is
        // final.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stop() {
        server.close();
    }

    private WorkInfo.State runWork(String url) throws Exception {
        // 4000 bytes is less than the served WAV's 8044, so the cache should hold only a prefix.
        // The limits are 16 MiB in total and 1 MiB per file.
        Data input = new Data.Builder().putString("url", url).putLong("preCacheSize", 4000)
                .putLong("maxCacheSize", 1 << 24).putLong("maxCacheFileSize", 1 << 20).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CacheWorker.class).setInputData(input).build();
        WorkManager.getInstance(context).enqueue(request).getResult().get();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void cachesTheStartOfTheFile() throws Exception {
        String url = server.url("/worker/clip.wav");
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(url));
        // Looked up by the url string, the first 4000 bytes are cached and byte 4000 is not.
        assertEquals(4000, PlayerCache.cache.getCachedBytes(url, 0, 4000));
        assertFalse(PlayerCache.cache.isCached(url, 4000, 1));
        assertTrue(ShadowLog.getLogsForTag("CacheWorker").stream().anyMatch(l -> l.msg.endsWith(": 100%")));
    }

    @Test
    public void refusesUrlsThatAreNotHttp() throws Exception {
        assertEquals(WorkInfo.State.FAILED, runWork("ftp://127.0.0.1/clip.wav"));
        // A uri without a scheme fails too, and neither attempt reaches the server.
        assertEquals(WorkInfo.State.FAILED, runWork("127.0.0.1/clip.wav"));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void progressLogsOncePerFurtherTenPercent() {
        CacheWorker worker = TestListenableWorkerBuilder.from(context, CacheWorker.class).build();
        CacheProgressListener listener = new CacheProgressListener(1000, worker, "u");
        for (long bytes : new long[] {0, 50, 450, 460, 1000}) listener.onBytesCached(bytes);
        // 0 % logs; 5 % is short of 10 %; 45 % logs once and 46 % again, past 20 %; 100 % logs
        assertEquals(4, ShadowLog.getLogsForTag("CacheWorker").size());
        // The worker field the listener updates ends at 4 after these calls.
        assertEquals(4, worker.lastCacheReportIndex);
    }
}
