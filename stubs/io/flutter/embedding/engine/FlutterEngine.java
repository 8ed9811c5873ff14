// Stand-in for the Flutter engine: its Dart executor, platform views and plugins, with no Dart VM.
package io.flutter.embedding.engine;

import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins = new PluginRegistry(this);
    private final PlatformViewsController platformViewsController;

    /**
     * This stub is built from a screen view, whereas Flutter's FlutterEngine is built from a
     * Context.
     */
    public FlutterEngine(ViewGroup screen) {
        platformViewsController = new PlatformViewsController(screen);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
