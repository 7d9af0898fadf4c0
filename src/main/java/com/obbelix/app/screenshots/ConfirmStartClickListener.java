/*
 * Confirms the start of a deletion: shows the launcher's delete progress panel, then runs
 * DeleteSelectedTask for the launcher's current selection.
 */
package com.obbelix.app.screenshots;

import android.content.DialogInterface;
import android.view.View;

class ConfirmStartClickListener implements DialogInterface.OnClickListener {
    final ActivityLauncher launcher;

    ConfirmStartClickListener(ActivityLauncher l) {
        launcher = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        launcher.deleteProgressLayout.setVisibility(View.VISIBLE);
        new DeleteSelectedTask(launcher).execute();
    }
}
