// Stand-in for Flutter's embedding (io.flutter:flutter_embedding, not on Maven Central): MethodChannel
// with its Result and MethodCallHandler. Calls from Dart reach the handler through the messenger;
// invokeMethod hands the plugin's calls to the messenger, which keeps them for the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // The handler goes to the messenger as it is, while Flutter wraps it to decode bytes.
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}
