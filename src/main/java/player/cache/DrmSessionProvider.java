/*
 * Supplies the DRM session manager for each media item. When the player already holds a manager,
 * that one is returned as is. Otherwise a new ClearKey manager is built on the framework MediaDrm,
 * and its license requests go through an HTTP callback.
 */
package player.cache;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import java.util.UUID;

public final class DrmSessionProvider implements DrmSessionManagerProvider {
    public final VideoPlayer player;

    public DrmSessionProvider(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // The manager built below is never stored on the player, so every call while
        // drmSessionManager is null builds a new one. The media item argument is never read.
        if (this.player.drmSessionManager != null) {
            return this.player.drmSessionManager;
        }

        DefaultDrmSessionManager.Builder drmManagerBuilder = new DefaultDrmSessionManager.Builder();
        UUID drmSchemeUuid = C.CLEARKEY_UUID;
        drmManagerBuilder.setUuidAndExoMediaDrmProvider(drmSchemeUuid,
                FrameworkMediaDrm.DEFAULT_PROVIDER);

        String drmKeyId = "";

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(
                drmKeyId,
                false,
                new DefaultHttpDataSource.Factory());

        return drmManagerBuilder.build(drmCallback);
    }
}
