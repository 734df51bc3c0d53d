/*
 * Stand-in for the Flutter engine (io.flutter embedding), which no registry serves: only the
 * members this app's native code and the host console call. Not the real Flutter.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
