/*
 * Turns player callbacks into maps or errors sent over the shared VideoPlayer's Flutter event
 * sink, and updates that player's state. The first ready state sets initialized and sends size and
 * duration, and size changes are forwarded only after that. A seek discontinuity completes a
 * pending seek and may apply a stored position.
 */
package player.cache;

import androidx.media3.common.C;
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
        // State is reset before the error goes out, and the error message carries the exception's
        // string form.
        this.player.resetState();
        this.player.eventSink.error("VideoError", "Video player had error " + error, "");
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        int width = videoSize.width;
        int height = videoSize.height;
        // Size events wait for initialization and skip zero dimensions, such as the 0x0 size
        // reported while video size is unknown.
        if (this.player.initialized && width > 0 && height > 0) {
            this.player.eventSink.success(this.player.buildEventMap("sizeChanged", videoSize));
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Player exoPlayer = this.player.exoPlayer;
        EventSink sink = this.player.eventSink;

        // Buffering, ready and ended states send events. Idle sends nothing.
        if (state == Player.STATE_BUFFERING) {
            this.player.setBuffering(true);
            Map<String, Object> bufferMap = new HashMap<>();
            bufferMap.put("event", "bufferingStart");
            sink.success(bufferMap);
        } else if (state == Player.STATE_READY) {
            // Only the first ready state sends initialized. Later ready states, for example after
            // a rebuffer, send only bufferingEnd.
            if (!this.player.initialized) {
                this.player.initialized = true;
                VideoSize currentSize = exoPlayer.getVideoSize();
                Map<String, Object> initMap = this.player.buildEventMap("initialized", currentSize);
                initMap.put("duration", exoPlayer != null ? exoPlayer.getDuration() : 0L);
                sink.success(initMap);
            }

            Map<String, Object> activeMap = new HashMap<>();
            activeMap.put("event", "bufferingEnd");
            sink.success(activeMap);
        } else if (state == Player.STATE_ENDED) {
            // State is reset first, and the completed event then carries the player's key next to
            // the event name.
            this.player.resetState();
            Map<String, Object> endMap = new HashMap<>();
            endMap.put("event", "completed");
            endMap.put("key", this.player.key);
            sink.success(endMap);
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Reasons other than seek and seek adjustment are ignored.
        if (this.player.pendingSeek && (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) {
            // seekComplete is set for any seek discontinuity while a seek is pending, even when no
            // stored position is applied afterwards.
            this.player.seekComplete = true;
            // C.TIME_UNSET means no position is pending.
            if (this.player.positionIndex == this.player.targetIndex &&
                    this.player.pendingPosition != C.TIME_UNSET) {

                long targetPos = this.player.pendingPosition;
                long targetBuf = this.player.pendingBuffer;

                // The stored values are cleared before applySeek runs. The seek discontinuity that
                // applySeek causes then finds pendingPosition unset and does not apply the
                // position a second time.
                this.player.pendingPosition = C.TIME_UNSET;
                this.player.pendingBuffer = C.TIME_UNSET;
                this.player.positionIndex = 0;

                this.player.applySeek(this.player.targetIndex, targetPos, targetBuf);
            }
        }
    }
}
