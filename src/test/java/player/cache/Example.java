/*
 * Walks the library's main paths once against a LocalServer, printing each result. It stores and
 * reads back a 16-byte key through DeferredTask kind 0, pre-caches the url with PreCacheTask under
 * the job name demo, and runs CacheWorker through a synchronous WorkManager. Finally it plays the
 * url in a VideoPlayer until the sink shows a completed event or 1000 polls pass. Background work
 * is awaited with Future.get, and its main-thread replies are delivered by idling the Robolectric
 * main looper.
 */
package player.cache;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sarthak.better_player_enhanced.CacheWorker;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as its plugin uses it, under Robolectric as the Android host; prints what comes
 * back and asserts nothing. Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // try-with-resources stops the server even when a step throws.
        try (LocalServer server = new LocalServer()) {
            String url = server.url("/media/clip.wav");

            Map<String, Object> args = new HashMap<>();
            args.put("scope", "demo");
            args.put("url", url);
            // These 16 bytes are the key, and the same args serve both store and read.
            args.put("bytes", "0123456789abcdef".getBytes());
            Recorder stored = new Recorder();
            Recorder read = new Recorder();
            // The store finishes before the read is submitted, so the read can find it.
            CacheUtils.executor.submit(new DeferredTask(0, new MethodCall("store", args), context, stored, true)).get();
            CacheUtils.executor.submit(new DeferredTask(0, new MethodCall("read", args), context, read, false)).get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Stored: " + stored.received + ", read back: " + new String((byte[]) read.received.get(0)));

            PreCacheJob job = new PreCacheJob();
            // Registered under the same key that is passed below as the task key, demo.
            CacheGlobals.tasks.put("demo", job);
            Recorder preCached = new Recorder();
            // A 1 MiB budget, larger than the 8044-byte WAV.
            CacheGlobals.executor.submit(new PreCacheTask(job, new HashMap<>(), context, "demo", job.cancelled,
                    Uri.parse(url), 1 << 20, "demo", preCached)).get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Pre-cache: " + preCached.received);

            // The test WorkManager must be initialised before getInstance is called.
            WorkManagerTestInitHelper.initializeTestWorkManager(context,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CacheWorker.class).setInputData(new Data.Builder()
                    .putString("url", url).putLong("preCacheSize", 4000).putLong("maxCacheSize", 1 << 24)
                    .putLong("maxCacheFileSize", 1 << 20).build()).build();
            WorkManager.getInstance(context).enqueue(work).getResult().get();
            System.out.println("CacheWorker: " + WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState());

            Recorder sink = new Recorder();
            // No headers; the limits are 16 MiB in total and 1 MiB per file. The http url ending
            // in .wav takes the progressive caching branch.
            VideoPlayer player = new VideoPlayer(context, sink, url, "demo", null, 1 << 24, 1 << 20);
            player.exoPlayer.play();
            // Each pass advances the main looper by 20 ms of fake time and sleeps 5 ms of real
            // time so player threads can progress, for at most 1000 passes.
            for (int i = 0; i < 1000 && sink.received.stream().noneMatch(e -> e.toString().contains("completed")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            System.out.println("Player events: " + sink.received);
            // Both are released because the constructor created both the player and the media
            // session.
            player.exoPlayer.release();
            player.mediaSessionWrapper.release();
        }
    }
}
