// Stand-in for Flutter's embedding (io.flutter:flutter_embedding, not on Maven Central): DartExecutor,
// the engine's messenger. No Dart code runs: it stands for the Dart side. call() delivers a call to the
// handler of a channel (as Dart's invokeMethod would) and hands back what the handler answered;
// getSent() lists what the native side sent on a channel, oldest first.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    /** What a handler answered to one call. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            answered = true;
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        List<MethodCall> list = sent.get(channel);
        if (list == null) {
            list = new ArrayList<>();
            sent.put(channel, list);
        }
        list.add(call);
    }

    /** Calls method on channel as the Dart side does; a channel without handler is not implemented. */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public synchronized List<MethodCall> getSent(String channel) {
        List<MethodCall> list = sent.get(channel);
        return list == null ? new ArrayList<MethodCall>() : new ArrayList<>(list);
    }
}
