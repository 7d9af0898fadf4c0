/*
 * Forwards any click on its view to the activity's openServiceButtons, whichever view was clicked.
 */
package com.obbelix.app.screenshots;

import android.view.View;

class LauncherClickListener implements View.OnClickListener {

    final ActivityLauncher activity;

    LauncherClickListener(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    @Override
    public void onClick(View view) {

        activity.openServiceButtons();
    }
}
