package player.cache;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.k;

import androidx.media3.common.Player;

public final class MediaSessionMetadataListener implements Player.Listener {
    public final VideoPlayer player;

    public MediaSessionMetadataListener(VideoPlayer player) {
        this.player = player;
    }

    /**
     * This runs on every state change, so the duration is republished each time, not only once it
     * is known.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (this.player.mediaSessionWrapper != null) {
            Bundle metaBundle = new Bundle();
            Player playerInstance = this.player.exoPlayer;
            // Without a player, a duration of 0 is published.
            long duration = playerInstance != null ? playerInstance.getDuration() : 0L;
            // A key registered with a non-long value type can't take a long
            if (MediaMetadataCompat.c.containsKey("android.media.metadata.DURATION")
                    && ((Integer) MediaMetadataCompat.c.get("android.media.metadata.DURATION")).intValue() != 0) {
                throw new IllegalArgumentException("The android.media.metadata.DURATION key cannot be used to put a long");
            }
            metaBundle.putLong("android.media.metadata.DURATION", duration);
            MediaMetadataCompat metadata = new MediaMetadataCompat(metaBundle);
            k sessionImpl = (k) this.player.mediaSessionWrapper.b;
            sessionImpl.g = metadata;
            MediaSession frameworkSession = sessionImpl.a;
            // Convert to the framework metadata once, through a parcel
            if (metadata.b == null) {
                Parcel parcel = Parcel.obtain();
                metadata.writeToParcel(parcel, 0);
                // Rewind before reading, or createFromParcel would start at the end of what was
                // written.
                parcel.setDataPosition(0);
                metadata.b = MediaMetadata.CREATOR.createFromParcel(parcel);
                // The parcel came from the shared pool and must not be used after this.
                parcel.recycle();
            }
            frameworkSession.setMetadata(metadata.b);
        }
    }
}
