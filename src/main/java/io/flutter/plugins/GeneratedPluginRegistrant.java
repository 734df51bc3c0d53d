package io.flutter.plugins;

import app.evsario.ApkInstallPlugin;
import app.evsario.DeviceKeyPlugin;
import app.tunnel.VpnChannelPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as a Flutter app's generated registrant does.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Each plugin is added to the engine; AppStartTest expects all three channels to answer.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new VpnChannelPlugin());
        flutterEngine.getPlugins().add(new DeviceKeyPlugin());
        flutterEngine.getPlugins().add(new ApkInstallPlugin());
    }
}
