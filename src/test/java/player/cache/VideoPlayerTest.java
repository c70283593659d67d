/*
 * Runs VideoPlayer under Robolectric against clips from a local server, drives the main looper
 * until an expected event appears, then checks the order and payloads the sink received. Each test
 * builds one player through play, which keeps it in the field that stop releases afterwards. Some
 * tests set package-visible player fields directly (pendingPosition, pendingSeek, initialized,
 * drmSessionManager, mediaSessionWrapper) to stage a state before the code under test reacts.
 */
package player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.drm.DrmSessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VideoPlayer plays a url and its listeners report events, media-session duration and DRM. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final LocalServer server = new LocalServer();
    private final Recorder sink = new Recorder();
    private VideoPlayer player;

    /**
     * The throws clause lets field initializers throw checked exceptions, which Java allows only
     * when every constructor declares them.
     */
    public VideoPlayerTest() throws Exception {
    }

    @After
    public void stop() {
        // The player stays null if a test fails before play, so the guard keeps cleanup from
        // throwing and still lets the server close.
        if (player != null) {
            player.exoPlayer.release();
            player.mediaSessionWrapper.release();
        }
        server.close();
    }

    /**
     * Every test calls this once; storing the player in the field lets stop release it and lets
     * lambdas read its state.
     */
    private VideoPlayer play(String path) {
        player = new VideoPlayer(RuntimeEnvironment.getApplication(), sink, server.url(path), "clip-key",
                null, 1 << 24, 1 << 20);
        return player;
    }

    /** Lets the main looper run until the condition holds, for at most 20 s of real time. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock and a timeout returns silently, so callers assert afterwards.
        // Each round advances the looper 20 ms and sleeps 5 ms so threads loading from the server
        // can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private List<Object> events() {
        List<Object> events = new ArrayList<>();
        // Maps shrink to their "event" value and other entries, such as "error:VideoError", stay
        // as they are, so indexes still match sink.received.
        for (Object e : sink.received) events.add(e instanceof Map ? ((Map<?, ?>) e).get("event") : e);
        return events;
    }

    @Test
    public void playsToTheEndAndReportsEvents() throws Exception {
        play("/play/clip.wav").exoPlayer.play();
        idleUntil(() -> events().contains("completed"));
        List<Object> events = events();
        assertEquals("bufferingStart", events.get(0));
        assertEquals("initialized", events.get(1));
        assertEquals("bufferingEnd", events.get(2));
        // Several state changes occur during playback, yet initialized must be sent exactly once.
        assertEquals(1, events.stream().filter("initialized"::equals).count());
        assertEquals("completed", events.get(events.size() - 1));
        Map<?, ?> initialized = (Map<?, ?>) sink.received.get(1);
        // The served clip lasts 500 ms; as a wav it has no video, so the reported width is 0.
        assertEquals(500L, initialized.get("duration"));
        assertEquals(0, initialized.get("width"));
        // Since events has one entry per received item, its last index also points at the
        // completed map, which carries the constructor's key.
        assertEquals("clip-key", ((Map<?, ?>) sink.received.get(events.size() - 1)).get("key"));
    }

    @Test
    public void mediaSessionGetsTheDurationOnEachStateChange() throws Exception {
        List<Long> durations = new ArrayList<>();
        // The subclass records each duration instead of publishing metadata; stop later releases
        // this replacement.
        play("/session/clip.wav").mediaSessionWrapper = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "t") {
            @Override
            public void setMetadata(MediaMetadataCompat metadata) {
                durations.add(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            }
        };
        player.exoPlayer.play();
        idleUntil(() -> events().contains("completed"));
        // ready, then ended: the duration each time
        assertEquals(List.of(500L, 500L), durations);
    }

    @Test
    public void missingFileSendsErrorAndResets() throws Exception {
        // A pending position of 100 lets the test see the error path reset it to C.TIME_UNSET.
        play("/none.wav").pendingPosition = 100;
        idleUntil(() -> events().contains("error:VideoError"));
        // Needed because idleUntil also returns on timeout.
        assertTrue(events().contains("error:VideoError"));
        assertEquals(androidx.media3.common.C.TIME_UNSET, player.pendingPosition);
    }

    @Test
    public void queuedSeekIsAppliedOnceWhenTheRunningSeekCompletes() throws Exception {
        play("/seek/clip.wav");
        idleUntil(() -> player.initialized);
        // A seek to 100 runs while 300 is queued; on completion the queued seek must be applied,
        // so the position ends at 300, not 100.
        player.pendingSeek = true;
        player.pendingPosition = 300;
        player.exoPlayer.seekTo(100);
        idleUntil(() -> player.exoPlayer.getCurrentPosition() == 300);
        assertEquals(300, player.exoPlayer.getCurrentPosition());
        assertTrue(player.seekComplete);
        assertEquals(androidx.media3.common.C.TIME_UNSET, player.pendingPosition);
    }

    @Test
    public void sizeEventsWaitForInitializationAndSkipZeroSizes() {
        // Callbacks are called by hand; bufferingStart comes from the player itself. 640x360 is
        // dropped before initialization, 0x0 is dropped as a zero size, and only 320x180 is sent.
        PlayerEventListener listener = new PlayerEventListener(play("/clip.wav"));
        listener.onVideoSizeChanged(new androidx.media3.common.VideoSize(640, 360));
        player.initialized = true;
        listener.onVideoSizeChanged(new androidx.media3.common.VideoSize(0, 0));
        listener.onVideoSizeChanged(new androidx.media3.common.VideoSize(320, 180));
        assertEquals(List.of("bufferingStart", "sizeChanged"), events());
        assertEquals(320, ((Map<?, ?>) sink.received.get(1)).get("width"));
    }

    @Test
    public void drmProviderPrefersThePlayersManager() {
        DrmSessionProvider provider = new DrmSessionProvider(play("/clip.wav"));
        MediaItem item = MediaItem.fromUri(server.url("/clip.wav"));
        DrmSessionManager built = provider.get(item);
        // While the player has no manager, each call builds a new one; once it has one, that exact
        // instance is returned.
        assertNotSame(built, provider.get(item));
        player.drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
        assertSame(DrmSessionManager.DRM_UNSUPPORTED, provider.get(item));
    }
}
