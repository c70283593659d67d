package player.cache;

import I5.B5_2;

import X0.b_2;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;

import androidx.media3.common.util.Log;

import d2.F0_2;
import d2.I_2;
import d2.J0_2;
import d2.y0_2;

/**
 * The kind picks the job: 0 for case 0, anything else for the default branch. Fields are cast in
 * run(), so callers must pass the types that branch expects.
 */
public final class DeferredTask implements Runnable {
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
                final I_2 session = (I_2) this.payload;
                final d2.x_2 controller = (d2.x_2) this.target;
                final Runnable runnable = (Runnable) this.callback;
                final y0_2 sessionStub = session.g;
                try {
                    // With the flag false nothing is sent, but the callback and d still run below.
                    if (this.flag) {
                        final F0_2 command = new F0_2("androidx.media3.session.NOTIFICATION_DISMISSED_EVENT_KEY", Bundle.EMPTY);
                        final c5.e_2 controllerInfo;
                        int sequence;
                        // Uses the sequence stored for a known controller. An unknown one is sent
                        // 0 only if session.h accepts it.
                        if ((controllerInfo = sessionStub.g.j(controller)) != null) {
                            sequence = controllerInfo.f(I_2.B).Z;
                        } else {
                            // This early exit skips the shared tail, so it repeats the runnable
                            // and d calls itself.
                            if (!session.h(controller)) {
                                B5_2.b(new J0_2(-100));
                                runnable.run();
                                sessionStub.g.d(controller);
                                return;
                            }
                            B5_2.b(new J0_2(0));
                            sequence = 0;
                        }
                        final d2.w_2 controllerCallback = controller.d;
                        if (controllerCallback != null) {
                            controllerCallback.h(sequence, command);
                        }
                    }
                } catch (final DeadObjectException e) {
                    sessionStub.g.o(controller);
                    B5_2.b(new J0_2(-100));
                } catch (final RemoteException e) {
                    Log.h("MediaSessionImpl", "Exception in ".concat(String.valueOf(controller)), e);
                    B5_2.b(new J0_2(-1));
                }
                // Runs after success and after caught remote errors. Runtime exceptions skip both
                // calls.
                runnable.run();
                sessionStub.g.d(controller);
                return;
            }
            case 0: {
                final F7.n_2 call = (F7.n_2) this.payload;
                final Context context = (Context) this.target;
                final E7.s_2 result = (E7.s_2) this.callback;
                final Handler mainHandler = CacheUtils.mainHandler;
                try {
                    final String scopeArgument = (String) call.a("scope");
                    String scope;
                    // Missing arguments become "". An empty scope makes readCachedBytes throw, so
                    // the failure runnable is posted.
                    if (scopeArgument == null) {
                        scope = "";
                    } else {
                        scope = scopeArgument;
                    }
                    final String urlArgument = (String) call.a("url");
                    String url;
                    if (urlArgument == null) {
                        url = "";
                    } else {
                        url = urlArgument;
                    }
                    byte[] cachedBytes = null;
                    // With the flag set, bytes must be exactly 16 long, and the read result is
                    // dropped, so null is posted.
                    if (this.flag) {
                        final byte[] bytes = (byte[]) call.a("bytes");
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
                        cachedBytes = CacheUtils.readCachedBytes(context, scope, url, null);
                    }
                    // Both outcomes are posted to the main thread.
                    mainHandler.post(new b_2(7, result, cachedBytes));
                }
                catch (final Exception e) {
                    mainHandler.post(new Z6.a_2(result, 4));
                }
                return;
            }
        }
    }
}
