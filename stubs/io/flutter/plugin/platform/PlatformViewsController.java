/*
 * Stand-in for the Flutter embedding's PlatformViewsController: holds the registered view
 * factories and, as Flutter does when its UI asks for a view, creates one and places it on screen.
 */
package io.flutter.plugin.platform;

import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final ViewGroup screen;

    public PlatformViewsController(ViewGroup screen) {
        this.screen = screen;
    }

    public PlatformViewsController getRegistry() {
        return this;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The Dart side's request for a view; null when no factory is registered for the type. */
    public PlatformView createView(String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            return null;
        }
        PlatformView view = factory.create(screen.getContext(), viewId, args);
        screen.addView(view.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }
}
