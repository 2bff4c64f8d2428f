/*
 * Stand-in for Flutter's PluginRegistry, written for this project: only the activity-result
 * listener that the plug-in implements.
 */
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
