/*
 * Stand-in for the Flutter embedding's DartExecutor, the Dart side's end of every channel. There
 * is no Dart code here: a caller plays it, sending calls to native handlers with dispatch and
 * receiving what native code invokes through its receiver.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> receiver = (channel, call) -> { };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call) {
        receiver.accept(channel, call);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side's call on a channel; a channel with no handler answers not implemented. */
    public void dispatch(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Where the Dart side receives each call that native code invokes: channel and call. */
    public void setDartReceiver(BiConsumer<String, MethodCall> receiver) {
        this.receiver = receiver;
    }
}
