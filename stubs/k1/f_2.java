// Stand-in for the native half of a Flutter plugin that MainActivity registers; its Dart half is not in this project.
package k1;

public class f_2 implements io.flutter.embedding.engine.plugins.FlutterPlugin {
}
