/*
 * Launcher's local broadcast receiver: on file_saved it lists currentPath again so new or deleted
 * shots show up, and on finish it closes the launcher. Other actions are ignored.
 */
package com.obbelix.app.screenshots;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

class LauncherReceiver extends BroadcastReceiver {
    final ActivityLauncher launcher;

    LauncherReceiver(ActivityLauncher l) {
        launcher = l;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals("file_saved")) {
            launcher.showFiles(new File(launcher.currentPath));
        } else if (intent.getAction().equals("finish")) {
            launcher.finish();
        }
    }
}
