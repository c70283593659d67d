/*
 * Logs pre-cache progress for one URL in 10 % steps, keeping its step counter on the worker.
 */
package player.cache;

import android.util.Log;

import com.sarthak.better_player_enhanced.CacheWorker;

public final class CacheProgressListener {
    public final long totalBytes;
    public final CacheWorker worker;
    public final String url;

    public CacheProgressListener(long totalBytes, CacheWorker worker, String url) {
        this.totalBytes = totalBytes;
        this.worker = worker;
        this.url = url;
    }

    // logs once per further 10 % of the total
    public final void onBytesCached(long cachedBytes) {
        float percent = cachedBytes * 100.0f / totalBytes;
        // Worked example: totalBytes 1000 and index 0 log on the first call, since 0 ≥ 0. A jump
        // from 5 % to 45 % still logs only once and advances the index by one.
        if (percent >= worker.lastCacheReportIndex * 10) {
            worker.lastCacheReportIndex += 1;
            Log.d("CacheWorker", "Completed pre cache of " + url + ": " + (int) percent + "%");
        }
    }
}
