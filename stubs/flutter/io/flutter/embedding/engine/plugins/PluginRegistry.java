/*
 * Stand-in for the Flutter engine (io.flutter embedding), which no registry serves: only the
 * members this app's native code and the host console call. Not the real Flutter.
 */
package io.flutter.embedding.engine.plugins;

/** The engine's plugin registry. */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
