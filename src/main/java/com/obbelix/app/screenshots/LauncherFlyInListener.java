/*
 * Tracks the settings panel's fly-in animation, locking settings while it runs and marking them
 * shown when it ends.
 */
package com.obbelix.app.screenshots;

import android.view.animation.Animation;

class LauncherFlyInListener implements Animation.AnimationListener {
    final ActivityLauncher launcher;

    LauncherFlyInListener(ActivityLauncher l) {
        this.launcher = l;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // The lock stays set for the whole animation.
        launcher.settingsLocked = true;
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        launcher.settingsShown = true;
        launcher.settingsLocked = false;
    }
}
