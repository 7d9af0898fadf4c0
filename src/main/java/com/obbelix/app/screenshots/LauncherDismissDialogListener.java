/*
 * A dialog button listener that only dismisses its dialog, so every button behaves like a plain
 * close.
 */
package com.obbelix.app.screenshots;

import android.content.DialogInterface;

/**
 * Closes the dialog for whichever button was pressed and does nothing else.
 */
class LauncherDismissDialogListener implements DialogInterface.OnClickListener {

    final ActivityLauncher activity;

    LauncherDismissDialogListener(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
