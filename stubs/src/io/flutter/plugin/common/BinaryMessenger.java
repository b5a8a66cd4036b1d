// Stand-in for Flutter's embedding (io.flutter:flutter_embedding, served only by download.flutter.io):
// BinaryMessenger, the route between the Dart side and the native channels. There is no engine and no
// codec here: messages are MethodCall objects handed over as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Calls on channel from the Dart side go to handler (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the native side to the Dart side on channel. */
    void send(String channel, MethodCall call);
}
