// Stand-in for the native half of a Flutter plugin that MainActivity registers; its Dart half is not in this project.
package o2;

public class bb implements io.flutter.embedding.engine.plugins.FlutterPlugin {
}
