// Stand-in for the native half of a Flutter plugin that MainActivity registers; its Dart half is not in this project.
package n2;

public class i0_2 implements io.flutter.embedding.engine.plugins.FlutterPlugin {
}
