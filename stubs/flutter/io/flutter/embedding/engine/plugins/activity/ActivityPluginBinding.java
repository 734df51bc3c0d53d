/*
 * Stand-in for the Flutter engine (io.flutter embedding), which no registry serves: only the
 * members this app's native code and the host console call. Not the real Flutter.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The activity the plugins are attached to, and the listeners its results go to. */
public class ActivityPluginBinding {
    private final Activity activity;
    private final Set<PluginRegistry.ActivityResultListener> listeners = new LinkedHashSet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }

    /** Offers the result to each listener until one claims it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
            // Stops at the first claim; Flutter offers every listener the result.
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }
}
