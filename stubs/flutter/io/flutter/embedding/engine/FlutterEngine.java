/*
 * Stand-in for the Flutter engine (io.flutter embedding), which no registry serves: only the
 * members this app's native code and the host console call. Not the real Flutter.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the plugins and the channel handlers; its messenger delivers a method call to the handler
 * registered for the channel, as the Dart side's call would arrive.
 */
public class FlutterEngine implements PluginRegistry, BinaryMessenger {
    private final Context applicationContext;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    /**
     * Returns the engine itself, unlike Flutter, whose getDartExecutor returns a separate
     * DartExecutor.
     */
    public BinaryMessenger getDartExecutor() {
        return this;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        // Adds a plugin again even when its class is already registered, unlike Flutter, which
        // skips such a duplicate.
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, this));
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, this));
        }
        activityBinding = null;
        plugins.clear();
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(call, reply);
    }
}
