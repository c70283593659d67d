/*
 * Downloads one URI through the segment cache on a worker thread, stopping at a network-byte
 * budget, at end of data, on cancellation or after a 20-second timeout. A ByteCountingListener
 * counts network bytes, which the budget check reads, and cache reads. Results are posted to the
 * main thread as a map of status, downloadedBytes and cachedBytes. In its finally block the task
 * clears its thread from the job, drops the pending timeout and removes taskKey from
 * CacheGlobals.tasks.
 */
package player.cache;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PreCacheTask implements Runnable {
    public final PreCacheJob job;
    public final Map requestHeaders;
    public final Context appContext;
    public final String cacheName;
    public final AtomicBoolean cancelFlag;
    public final Uri dataUri;
    /**
     * Budget in network bytes only; bytes already in the cache do not use it up.
     */
    public final long maxBytes;
    public final String taskKey;
    public final MethodChannel.Result resultCallback;

    public PreCacheTask(final PreCacheJob job, final Map requestHeaders, final Context appContext, final String cacheName, final AtomicBoolean cancelFlag, final Uri dataUri, final long maxBytes, final String taskKey, final MethodChannel.Result resultCallback) {
        this.job = job;
        this.requestHeaders = requestHeaders;
        this.appContext = appContext;
        this.cacheName = cacheName;
        this.cancelFlag = cancelFlag;
        this.dataUri = dataUri;
        this.maxBytes = maxBytes;
        this.taskKey = taskKey;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        // Published so PreCacheJob.cancel() can interrupt a blocking read on this thread.
        job.thread = Thread.currentThread();
        final Runnable timeout = job::cancel;
        // After 20 s, job.cancel runs on the main thread, setting the job's flag and interrupting
        // this thread; the finally block removes it if the task ends first.
        CacheGlobals.mainHandler.postDelayed(timeout, 20000L);
        final ByteCountingListener listener = new ByteCountingListener();
        final DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setConnectTimeoutMs(8000);
        factory.setReadTimeoutMs(8000);
        factory.setDefaultRequestProperties(requestHeaders);
        // Rejects responses whose Content-Type is text (other than text/vtt), HTML or XML.
        factory.setContentTypePredicate(HttpDataSource.REJECT_PAYWALL_TYPES);
        // The same listener counts network bytes here and, via the cache factory below, cache
        // reads.
        factory.setTransferListener(listener);
        // Null when the cache could not be opened; the check inside the try turns that into a
        // status.
        final CacheDataSource.Factory cacheFactory = SegmentCacheProvider.instance.createCacheFactory(appContext, cacheName, factory, listener);
        final CacheDataSource source;
        if (cacheFactory != null) {
            source = cacheFactory.createDataSource();
        }
        else {
            source = null;
        }
        // Stays "cancelled" if the flag is set before opening or by the time the loop ends.
        String status = "cancelled";
        try {
            if (source == null) {
                throw new IllegalStateException("Cache unavailable");
            }
            if (!cancelFlag.get()) {
                final DataSpec.Builder specBuilder = new DataSpec.Builder();
                specBuilder.setUri(dataUri);
                // The returned length may be C.LENGTH_UNSET when the server gives none.
                final long length = source.open(specBuilder.build());
                final byte[] buffer = new byte[8192];
                long position = 0L;
                String result;
                while (true) {
                    if (cancelFlag.get()) {
                        result = "failed";
                        break;
                    }
                    result = "complete";
                    // Unknown length (C.LENGTH_UNSET) reads until end of input instead.
                    if (length != C.LENGTH_UNSET && position == length) {
                        break;
                    }
                    final Long upstreamBytes = (Long) listener.snapshot().get("upstreamBytes");
                    long downloaded;
                    if (upstreamBytes != null) {
                        downloaded = upstreamBytes;
                    }
                    else {
                        downloaded = 0L;
                    }
                    // Worked example: maxBytes 20000 with 15000 downloaded leaves 5000, so the
                    // next read asks for min(8192, 5000) = 5000 bytes.
                    final long remaining = maxBytes - downloaded;
                    if (remaining <= 0L) {
                        result = "budgetReached";
                        break;
                    }
                    // Taking the min with the 8192-byte buffer keeps the requested length within
                    // int range for the cast.
                    final int read = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read == C.RESULT_END_OF_INPUT) {
                        break;
                    }
                    position += read;
                }
                if (!cancelFlag.get()) {
                    status = result;
                }
            }
        }
        catch (Exception e) {
            // Covers "Cache unavailable", open and read errors, and interrupts from the timeout.
            status = cancelFlag.get() ? "cancelled" : "failed";
        }
        finally {
            if (source != null) {
                try {
                    source.close();
                }
                catch (Exception ignored) {}
            }
            // Drops a timeout that has not yet fired, so it cannot run after this task is done.
            CacheGlobals.mainHandler.removeCallbacks(timeout);
            this.job.thread = null;
            CacheGlobals.tasks.remove(taskKey);
            // Clears any interrupt left by cancel, so later work on this same thread does not
            // start interrupted.
            Thread.interrupted();
        }
        final Pair statusEntry = new Pair("status", status);
        final Long upstreamBytes = (Long) listener.snapshot().get("upstreamBytes");
        final Long downloadedBytes = upstreamBytes != null ? upstreamBytes.longValue() : 0L;
        final Pair downloadedEntry = new Pair("downloadedBytes", downloadedBytes);
        final Long cacheBytes = (Long) listener.snapshot().get("cacheBytes");
        final long cachedBytes = cacheBytes != null ? cacheBytes.longValue() : 0L;
        final Map map = MapsKt.mapOf(new Pair[] { statusEntry, downloadedEntry, new Pair("cachedBytes", cachedBytes) });
        // Counts are read after close, so they include the final transfers; the reply is posted to
        // the main thread.
        CacheGlobals.mainHandler.post(() -> resultCallback.success(map));
    }
}
