/*
 * Builds an ExoPlayer for one data source and keeps the flags its listeners use for buffering and
 * seeking. The constructor picks a media-source factory from the uri. HLS goes through
 * HlsCacheDataSourceFactory over a caching factory, other http(s) uris through a caching
 * progressive factory, and anything else through DefaultDataSource. Every branch shares one
 * DrmSessionProvider that holds this player. The constructor then attaches PlayerEventListener and
 * MediaSessionMetadataListener and calls prepare. Events reach the Flutter sink as maps built by
 * buildEventMap.
 */
package player.cache;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel.EventSink;

/**
 * Plays one URI and reports to the event sink through its listeners.
 */
public final class VideoPlayer {
    public final ExoPlayer exoPlayer;
    public final EventSink eventSink;
    /**
     * Also passed to HlsCacheDataSourceFactory for HLS sources.
     */
    public final String key;
    public MediaSessionCompat mediaSessionWrapper;
    /** A manager set here is used for every item; while null, DrmSessionProvider builds one. */
    public DrmSessionManager drmSessionManager;
    public boolean initialized;
    public boolean buffering;
    /** A seek is running; its discontinuity sets seekComplete and applies a queued seek. */
    public boolean pendingSeek;
    public boolean seekComplete;
    public int positionIndex;
    public int targetIndex;
    /**
     * Queued seek position and buffer; C.TIME_UNSET means nothing is queued, which resetState
     * restores.
     */
    public long pendingPosition = C.TIME_UNSET;
    public long pendingBuffer = C.TIME_UNSET;

    public VideoPlayer(Context context, EventSink eventSink, String dataSource, String key,
            Map<String, String> headers, long maxCacheSize, long maxCacheFileSize) {
        this.eventSink = eventSink;
        this.key = key;
        Uri uri = Uri.parse(dataSource);
        // The same http factory, with the caller's headers, serves both caching branches.
        DefaultHttpDataSource.Factory httpFactory = HttpSourceUtils.createHttpFactory(null, headers);
        MediaSource.Factory mediaSourceFactory;
        // The content type is inferred from the uri. It is checked before the http test, so an
        // http HLS stream takes this branch.
        if (Util.inferContentType(uri) == C.CONTENT_TYPE_HLS) {
            CacheDataSourceFactory localFactory =
                    new CacheDataSourceFactory(context, maxCacheSize, maxCacheFileSize, httpFactory);
            mediaSourceFactory = new HlsMediaSource.Factory(
                    new HlsCacheDataSourceFactory(null, localFactory, httpFactory, key, context));
        } else if (HttpSourceUtils.isHttpUri(uri)) {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(
                    new CacheDataSourceFactory(context, maxCacheSize, maxCacheFileSize, httpFactory));
        } else {
            // Non-http uris are read uncached by DefaultDataSource.
            mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context));
        }
        // Set after the branch, so all three factories get the same provider.
        mediaSourceFactory.setDrmSessionManagerProvider(new DrmSessionProvider(this));
        mediaSessionWrapper = new MediaSessionCompat(context, "VideoPlayer");
        exoPlayer = new ExoPlayer.Builder(context).build();
        // The media source is set before the listeners and prepare; prepare starts loading it.
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)));
        exoPlayer.addListener(new PlayerEventListener(this));
        exoPlayer.addListener(new MediaSessionMetadataListener(this));
        exoPlayer.prepare();
    }

    /** Starts a seek; the buffer position travels with the queue but the player needs none. */
    public void applySeek(int index, long position, long buffer) {
        // Both flags are set before seekTo, so listeners reacting to this seek find it running.
        // Only index and position reach the player.
        pendingSeek = true;
        seekComplete = false;
        exoPlayer.seekTo(index, position);
    }

    public void notifyFirstFrame() {
        // Sends, for example, {event=firstFrame, width=1280, height=720} using the player's
        // current video size.
        eventSink.success(buildEventMap("firstFrame", exoPlayer.getVideoSize()));
    }

    /** Drops buffering and any running or queued seek. */
    public void resetState() {
        setBuffering(false);
        pendingSeek = false;
        seekComplete = false;
        // positionIndex goes back to 0, while targetIndex keeps its value.
        positionIndex = 0;
        pendingPosition = C.TIME_UNSET;
        pendingBuffer = C.TIME_UNSET;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public Map<String, Object> buildEventMap(String event, VideoSize size) {
        // A new map on each call, so the sink may keep it.
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("width", size.width);
        map.put("height", size.height);
        return map;
    }
}
