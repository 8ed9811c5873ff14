// Stand-in for the Flutter embedding's FlutterPlugin: the native half of a plugin.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterPlugin {
    default void onAttachedToEngine(FlutterEngine engine) {
    }
}
