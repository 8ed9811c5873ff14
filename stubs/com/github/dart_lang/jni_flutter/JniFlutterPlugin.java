// Stand-in for the native half of a Flutter plugin that MainActivity registers; its Dart half is not in this project.
package com.github.dart_lang.jni_flutter;

public class JniFlutterPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {
}
