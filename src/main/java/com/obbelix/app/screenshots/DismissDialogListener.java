/*
 * Dialog button that only closes its dialog, leaving the editor open.
 */
package com.obbelix.app.screenshots;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final ActivityEdit editor;

    DismissDialogListener(ActivityEdit ctx) {
        this.editor = ctx;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        dlg.dismiss();
    }
}
