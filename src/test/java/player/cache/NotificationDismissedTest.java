/*
 * Connects a MediaController to a MediaSession over a real ExoPlayer and records each custom
 * command the controller receives. It then runs DeferredTask kind 1 twice, with the flag false and
 * then true. Only the true run sends the notification-dismissed command, while the Runnable
 * callback runs both times. The main looper is idled after each step because connection and
 * command delivery pass through it.
 */
package player.cache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeferredTask's other kinds tell a connected controller that the notification was dismissed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDismissedTest {
    @Test
    public void sendsTheCommandOnlyWithTheFlagAndAlwaysRunsTheCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();
        MediaSession session = new MediaSession.Builder(context, exoPlayer).build();
        List<String> received = new ArrayList<>();
        ListenableFuture<MediaController> connecting = new MediaController.Builder(context, session.getToken())
                .setListener(new MediaController.Listener() {
                    @Override
                    public ListenableFuture<SessionResult> onCustomCommand(MediaController controller, SessionCommand command, Bundle args) {
                        // Each command is recorded and answered with success, so the session's
                        // send completes.
                        received.add(command.customAction);
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                    }
                }).buildAsync();
        // buildAsync connects only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        MediaController controller = connecting.get();
        // The session's view of the one connected controller, which is the target DeferredTask
        // sends to.
        MediaSession.ControllerInfo info = session.getConnectedControllers().get(0);

        List<String> callbacks = new ArrayList<>();
        // The cast gives the lambda its Runnable type.
        new DeferredTask(1, session, info, (Runnable) () -> callbacks.add("ran"), false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), received);
        new DeferredTask(1, session, info, (Runnable) () -> callbacks.add("ran"), true).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("androidx.media3.session.NOTIFICATION_DISMISSED_EVENT_KEY"), received);
        assertEquals(List.of("ran", "ran"), callbacks);

        // Released in order: controller, then session, then player.
        controller.release();
        session.release();
        exoPlayer.release();
    }
}
