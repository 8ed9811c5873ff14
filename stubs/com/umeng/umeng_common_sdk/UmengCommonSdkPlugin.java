// Stand-in for the native half of a Flutter plugin that MainActivity registers; its Dart half is not in this project.
package com.umeng.umeng_common_sdk;

public class UmengCommonSdkPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {
}
