// Stand-in for the Flutter embedding's StandardMessageCodec: arguments already cross as plain objects.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
