// Stand-in for the Flutter engine's EventChannel: only the EventSink this library sends player events to.
package io.flutter.plugin.common;

public final class EventChannel {
    /**
     * Flutter's EventSink also declares endOfStream, which this stub leaves out.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
