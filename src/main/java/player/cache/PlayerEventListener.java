package player.cache;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import io.flutter.plugin.common.EventChannel.EventSink;

import java.util.HashMap;
import java.util.Map;

public final class PlayerEventListener implements Player.Listener {
    public final VideoPlayer player;

    public PlayerEventListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onRenderedFirstFrame() {
        this.player.notifyFirstFrame();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        this.player.resetState();
        this.player.eventSink.error("VideoError", "Video player had error " + error, "");
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        int width = videoSize.width;
        int height = videoSize.height;
        // Size events wait until initialization and skip zero sizes. The first size travels in the
        // "initialized" event.
        if (this.player.initialized && width > 0 && height > 0) {
            this.player.eventSink.success(this.player.buildEventMap("sizeChanged", videoSize));
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Player localRef = this.player.exoPlayer;
        EventSink sink = this.player.eventSink;

        // States 2, 3 and 4 are Media3's buffering, ready and ended states. Idle sends nothing.
        if (state == 2) {
            this.player.setBuffering(true);
            Map<String, Object> bufferMap = new HashMap<>();
            bufferMap.put("event", "bufferingStart");
            sink.success(bufferMap);
        } else if (state == 3) {
            // "initialized" goes out once, on the first ready state. "bufferingEnd" follows every
            // ready state.
            if (!this.player.initialized) {
                this.player.initialized = true;
                VideoSize currentSize = localRef.getVideoSize();
                Map<String, Object> initMap = this.player.buildEventMap("initialized", currentSize);
                initMap.put("duration", localRef != null ? localRef.getDuration() : 0L);
                sink.success(initMap);
            }

            Map<String, Object> activeMap = new HashMap<>();
            activeMap.put("event", "bufferingEnd");
            sink.success(activeMap);
        } else if (state == 4) {
            this.player.resetState();
            Map<String, Object> endMap = new HashMap<>();
            endMap.put("event", "completed");
            endMap.put("key", this.player.key);
            sink.success(endMap);
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Reasons 1 and 2 are seek and seek adjustment.
        if (this.player.pendingSeek && (reason == 1 || reason == 2)) {
            this.player.seekComplete = true;
            // -9223372036854775807L is C.TIME_UNSET, meaning no position is pending.
            if (this.player.positionIndex == this.player.targetIndex &&
                    this.player.pendingPosition != -9223372036854775807L) {

                long targetPos = this.player.pendingPosition;
                long targetBuf = this.player.pendingBuffer;

                // These are cleared before applySeek, so a discontinuity the seek itself raises
                // finds nothing pending and doesn't repeat it.
                this.player.pendingPosition = -9223372036854775807L;
                this.player.pendingBuffer = -9223372036854775807L;
                this.player.positionIndex = 0;

                this.player.applySeek(this.player.targetIndex, targetPos, targetBuf);
            }
        }
    }
}
