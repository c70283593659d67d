// Stand-in for the Flutter engine's MethodChannel: only the Result callback this library answers through.
package io.flutter.plugin.common;

public final class MethodChannel {
    /**
     * Flutter's Result also declares notImplemented, which this stub leaves out.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
