/*
 * Exposes APK installation to Flutter over the "sdwan/apk_install" channel: it reports a cache
 * folder for downloads, says whether this app may install packages, and starts the system
 * installer for a given file. Engine attach and detach manage the channel and the application
 * context. Activity attach and detach track the current activity and register this object for
 * activity results. When install permission is missing, the install call stores the path and
 * Result and opens the unknown-sources settings screen, and onActivityResult later completes that
 * stored Result, so the pair must outlive the settings screen.
 */
package app.evsario;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.File;

import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;

public final class ApkInstallPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
    /**
     * Request code for the settings-screen launch; onActivityResult ignores any other code, so
     * results meant for other listeners pass through.
     */
    private static final int REQ_UNKNOWN_APP_SOURCES = 23840;
    public MethodChannel channel;
    public Context context;
    public Activity activity;
    public ActivityPluginBinding binding;
    /**
     * Path and Result of an install that is waiting on the permission screen; they are set
     * together and cleared together when the matching activity result arrives.
     */
    public String pendingPath;
    public Result pendingResult;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // The application context does not depend on an attached activity, so getCachePath still
        // works when no activity is present.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "sdwan/apk_install");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // The handler is unregistered before the channel is dropped, so no call reaches a detached
        // plugin.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            // The method name's hash picks a branch and equals confirms it; a name that matches no
            // branch falls through to notImplemented at the end.
            int hashCode = method.hashCode();
            if (hashCode != -563320815) {
                if (hashCode != 277871612) {
                    if (hashCode == 900412033 && method.equals("installApk")) {
                        String path = call.argument("path");
                        // A missing path argument is treated like an empty one and rejected as
                        // bad_args.
                        if (path == null) {
                            path = "";
                        }
                        if (path.length() == 0) {
                            result.error("bad_args", "path required", null);
                            return;
                        }
                        Activity activity2 = activity;
                        if (activity2 == null) {
                            result.error("no_activity", "activity unavailable", null);
                            return;
                        }
                        File file = new File(path);
                        // A zero-length file also counts as missing, so an empty download is
                        // reported before any install attempt.
                        if (!file.exists() || file.length() <= 0) {
                            result.error("missing", "apk file missing", null);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity2.getPackageManager().canRequestPackageInstalls()) {
                            // Remember the request and ask the user to allow installs from this app first.
                            pendingPath = path;
                            pendingResult = result;
                            // The package: URI limits the settings screen to this app's own
                            // install toggle.
                            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity2.getPackageName()));
                            try {
                                activity2.startActivityForResult(intent, REQ_UNKNOWN_APP_SOURCES);
                            } catch (Exception e) {
                                // If the settings screen cannot be launched, the pending pair is
                                // cleared so a later activity result cannot answer this call a
                                // second time.
                                pendingPath = null;
                                pendingResult = null;
                                result.error("permission", e.getMessage(), null);
                            }
                        } else {
                            try {
                                installApk(activity2, file);
                                // Success means the installer intent was started, not that the
                                // installation finished.
                                result.success(Boolean.TRUE);
                            } catch (Exception e2) {
                                result.error("install_failed", e2.getMessage(), null);
                            }
                        }
                        return;
                    }
                } else if (method.equals("canRequestInstall")) {
                    // Without an attached activity the answer is false; before API 26 (O) there is
                    // no per-app permission to check, so the answer is true.
                    Context context2 = activity;
                    if (context2 == null) {
                        result.success(Boolean.FALSE);
                        return;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(Boolean.TRUE);
                        return;
                    } else {
                        result.success(Boolean.valueOf(context2.getPackageManager().canRequestPackageInstalls()));
                        return;
                    }
                }
            } else if (method.equals("getCachePath")) {
                Context context3 = context;
                if (context3 == null) {
                    result.error("no_context", "no context", null);
                    return;
                } else {
                    // Downloads go in cacheDir/updates; the folder is created on demand and its
                    // absolute path is returned to the caller.
                    File dir = new File(context3.getCacheDir(), "updates");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    result.success(dir.getAbsolutePath());
                    return;
                }
            }
        }
        result.notImplemented();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // A configuration change reruns the normal attach, which picks up the new activity and
        // registers the result listener again.
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        // The listener is removed from the old binding before that binding is dropped; any pending
        // install pair is kept.
        if (binding != null) {
            binding.removeActivityResultListener(this);
        }
        binding = null;
        activity = null;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        activity = binding.getActivity();
        this.binding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        if (binding != null) {
            binding.removeActivityResultListener(this);
        }
        binding = null;
        activity = null;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_UNKNOWN_APP_SOURCES) {
            return false;
        }
        // The pending pair is read and cleared first, so no exit below leaves a stale request
        // behind.
        String path = pendingPath;
        Result result = pendingResult;
        pendingPath = null;
        pendingResult = null;
        // Returning true still claims the request code when nothing was pending.
        if (path == null || result == null) {
            return true;
        }
        Activity activity2 = activity;
        if (activity2 == null) {
            result.error("no_activity", "activity unavailable", null);
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity2.getPackageManager().canRequestPackageInstalls()) {
            result.error("permission_denied", "未授予安装未知应用权限", null);
            return true;
        } else {
            try {
                installApk(activity2, new File(path));
                result.success(Boolean.TRUE);
                return true;
            } catch (Exception e) {
                result.error("install_failed", e.getMessage(), null);
                return true;
            }
        }
    }

    // Builds the FileProvider content URI for the APK and hands it to the system package installer.
    public static final void installApk(Activity activity, File file) {
        // The APK must sit under a path configured for the "<package>.fileprovider" authority;
        // for cache/updates/x.apk this gives content://<package>.fileprovider/updates/x.apk.
        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // Grants the installer read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
