/*
 * Hosts the Flutter engine with FlutterActivity's default behavior and adds nothing to it.
 */
package com.melvovan.sdwan_app;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
