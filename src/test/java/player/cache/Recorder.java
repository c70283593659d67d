/*
 * Collects, in arrival order, every reply or player event handed to it, so one object can serve a
 * test as both the method-channel result and the event sink.
 */
package player.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Records what a Result or an EventSink receives; an error is kept as "error:" and its code. */
public final class Recorder implements MethodChannel.Result, EventChannel.EventSink {
    /**
     * A copy-on-write list lets the test thread iterate this while player callbacks append,
     * without a ConcurrentModificationException.
     */
    public final List<Object> received = new CopyOnWriteArrayList<>();

    @Override
    public void success(Object value) {
        received.add(value);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        received.add("error:" + errorCode);
    }
}
