// Stand-in for the Flutter embedding's BinaryMessenger: messages cross as plain objects, not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native code's call to the Dart side of a channel. */
    void send(String channel, MethodCall call);

    /** The handler that answers the Dart side's calls on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
