/*
 * Runs one of two deferred actions, chosen by kind, with the untyped fields read differently in
 * each case. Kind 0 answers a Flutter method call by reading a 16-byte value through the segment
 * cache, posting success or error back on the main thread. Any other kind optionally sends the
 * notification-dismissed custom command to a media controller, then always runs a callback.
 */
package player.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DeferredTask implements Runnable {
    /**
     * 0 selects the method-call path; every other value takes the default branch.
     */
    public final int kind;
    public final Object payload;
    public final boolean flag;
    public final Object target;
    public final Object callback;

    public DeferredTask(final int kind, final Object payload, final Object target, final Object callback, final boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                // In this branch payload is the session, target the controller and callback a
                // Runnable.
                final MediaSession session = (MediaSession) this.payload;
                final MediaSession.ControllerInfo controller = (MediaSession.ControllerInfo) this.target;
                final Runnable runnable = (Runnable) this.callback;
                // With the flag false nothing is sent, but the callback still runs below.
                if (this.flag) {
                    final SessionCommand command = new SessionCommand("androidx.media3.session.NOTIFICATION_DISMISSED_EVENT_KEY", Bundle.EMPTY);
                    session.sendCustomCommand(controller, command, Bundle.EMPTY);
                }
                runnable.run();
                return;
            }
            case 0: {
                // Here payload is the MethodCall, target a Context and callback the Flutter
                // Result.
                final MethodCall call = (MethodCall) this.payload;
                final Context context = (Context) this.target;
                final MethodChannel.Result result = (MethodChannel.Result) this.callback;
                // Replies are posted to the main looper because Flutter results must be delivered
                // on the platform thread.
                final Handler mainHandler = CacheUtils.mainHandler;
                try {
                    final String scopeArgument = call.argument("scope");
                    String scope;
                    // A missing argument becomes an empty string; an empty scope then makes
                    // readCachedBytes throw, and that is reported as an error.
                    if (scopeArgument == null) {
                        scope = "";
                    } else {
                        scope = scopeArgument;
                    }
                    final String urlArgument = call.argument("url");
                    String url;
                    if (urlArgument == null) {
                        url = "";
                    } else {
                        url = urlArgument;
                    }
                    byte[] cachedBytes = null;
                    // With flag set, the "bytes" argument must hold exactly 16 bytes. It is given
                    // as the upstream data, and the reply is null.
                    if (this.flag) {
                        final byte[] bytes = call.argument("bytes");
                        byte[] array;
                        if (bytes == null) {
                            array = new byte[0];
                        } else {
                            array = bytes;
                        }
                        if (array.length != 16) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        CacheUtils.readCachedBytes(context, scope, url, array);
                    } else {
                        // Without the flag, the reply is the 16 cached bytes, or null on a miss, a
                        // different length or a read failure.
                        cachedBytes = CacheUtils.readCachedBytes(context, scope, url, null);
                    }
                    final byte[] answer = cachedBytes;
                    mainHandler.post(() -> result.success(answer));
                }
                catch (final Exception e) {
                    // Any exception, including the length check, becomes an error with code
                    // "failed" and the exception's message.
                    mainHandler.post(() -> result.error("failed", e.getMessage(), null));
                }
                return;
            }
        }
    }
}
