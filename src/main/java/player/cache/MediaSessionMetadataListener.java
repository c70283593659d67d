/*
 * Each time the playback state changes, the player's current duration is pushed into the media
 * session's metadata, but only when a session wrapper exists.
 */
package player.cache;

import android.support.v4.media.MediaMetadataCompat;

import androidx.media3.common.Player;

public final class MediaSessionMetadataListener implements Player.Listener {
    public final VideoPlayer player;

    public MediaSessionMetadataListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (this.player.mediaSessionWrapper != null) {
            Player playerInstance = this.player.exoPlayer;
            // With no player the duration sent is 0. An unknown duration comes back from
            // getDuration as C.TIME_UNSET and is passed on unchanged, in metadata that holds only
            // this one key.
            long duration = playerInstance != null ? playerInstance.getDuration() : 0L;
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();
            this.player.mediaSessionWrapper.setMetadata(metadata);
        }
    }
}
