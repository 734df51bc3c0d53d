/*
 * Answers the "sdwan/device" channel's getClientKey call with a stable per-device key derived from
 * the Android ID and the package name. The channel and application context are set on engine
 * attach and cleared on detach. Any other method name is reported as not implemented, and an
 * exception while hashing becomes a client_key error.
 */
package app.evsario;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class DeviceKeyPlugin implements FlutterPlugin, MethodCallHandler {
    public MethodChannel channel;
    public Context context;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "sdwan/device");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (!Intrinsics.areEqual(call.method, "getClientKey")) {
            result.notImplemented();
            return;
        }
        try {
            result.success(deviceClientKey());
        } catch (Exception e) {
            result.error("client_key", e.getMessage(), null);
        }
    }

    // SHA-256 of the ANDROID_ID and package name; empty when no usable id is available.
    public final String deviceClientKey() throws NoSuchAlgorithmException {
        Context context2 = context;
        // Before attach, or after detach, no context is held, so the key is empty rather than an
        // error.
        if (context2 == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(context2.getContentResolver(), "android_id");
        String trim = androidId != null ? StringsKt.trim(androidId).toString() : null;
        if (trim == null) {
            trim = "";
        }
        // A blank id and one specific id value are both treated as unusable and give an empty key.
        if (trim.length() == 0 || trim.equals("9774d56d682e549c")) {
            return "";
        }
        // Because the package name is part of the hashed string, a different package on the same
        // device gets a different key.
        String raw = "android|" + trim + "|" + context2.getPackageName();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = raw.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] hash = digest.digest(bytes);
        Intrinsics.checkNotNull(hash);
        // The 32-byte digest is joined with no separator, prefix, postfix or limit, each byte
        // passing through ByteHexFormatter kind 0, giving "android:" followed by 64 hex
        // characters.
        return "android:" + ArraysKt.joinToString(hash, "", "", "", -1, "...", new ByteHexFormatter(0));
    }
}
