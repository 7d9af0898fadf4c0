/*
 * Dialog button for RootScreenGrabber's error dialogs. It sends the dialog's action as a local
 * broadcast on the grabber's context; for finish, LauncherReceiver and ServiceButtonsReceiver
 * close their components.
 */
package com.obbelix.app.screenshots;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class RootErrorClickListener implements DialogInterface.OnClickListener {
    final RootScreenGrabber owner;
    final String action;

    RootErrorClickListener(RootScreenGrabber root, String action) {
        this.owner = root;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LocalBroadcastManager.getInstance(owner.context).sendBroadcast(new Intent(action));
    }
}
