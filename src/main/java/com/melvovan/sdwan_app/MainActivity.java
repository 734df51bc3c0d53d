package com.melvovan.sdwan_app;

import h0.FlutterActivity;

/**
 * Empty body; all Flutter engine setup comes from FlutterActivity.
 */
public final class MainActivity extends FlutterActivity {
}
