/*
 * Tracks the settings panel's fly-out animation: settings are locked while it runs, then the panel
 * is hidden and marked not shown, and the lock is released.
 */
package com.obbelix.app.screenshots;

import android.view.View;
import android.view.animation.Animation;

class LauncherFlyOutListener implements Animation.AnimationListener {
    final ActivityLauncher launcher;

    LauncherFlyOutListener(ActivityLauncher l) {
        this.launcher = l;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        launcher.settingsLocked = true;
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // The view is hidden only at the end, so it stays visible while it animates out.
        launcher.settingsView.setVisibility(View.GONE);
        launcher.settingsShown = false;
        launcher.settingsLocked = false;
    }
}
