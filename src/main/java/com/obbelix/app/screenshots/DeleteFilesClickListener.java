/*
 * Answers the editor's leave dialog. With deleteFiles true it removes the image and its thumbnail
 * and tells listeners the file list changed. In both cases the editor then closes.
 */
package com.obbelix.app.screenshots;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

class DeleteFilesClickListener implements DialogInterface.OnClickListener {
    final ActivityEdit editor;
    final boolean deleteFiles;

    DeleteFilesClickListener(ActivityEdit ctx, boolean delete) {
        this.editor = ctx;
        this.deleteFiles = delete;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (deleteFiles) {
            // delete thumb and image from disk
            File f = new File(editor.filePath);
            // The thumbnail is removed and the broadcast sent only when the image file still
            // exists, so a missing image leaves the thumbnail alone.
            if (f.exists()) {
                f.delete();
                File thumb = new File(editor.thumbPath);
                if (thumb.exists()) {
                    thumb.delete();
                }
                // notify other app components about the removed files
                LocalBroadcastManager.getInstance(editor).sendBroadcast(new Intent("file_saved"));
            }
        }
        editor.finish();
    }
}
