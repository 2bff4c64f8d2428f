/*
 * Stand-in for Flutter's ActivityPluginBinding, written for this project: the host's activity and
 * where the plug-in registers for its results. The host supplies the implementation.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);
}
