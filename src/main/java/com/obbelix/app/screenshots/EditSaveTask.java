/*
 * Saves the edited picture and then leaves or shares it. The constructor runs on the calling
 * thread: it shows the save progress and calls saveEditedImage before any background work. The
 * background step writes editor.bitmap as a full PNG and a 300 by 300 scaled JPEG thumbnail. Once
 * that ends, the editor's change flags are cleared and it either shares the file or scans it and
 * closes.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class EditSaveTask extends AsyncTask<Void, Void, Void> {
    final ActivityEdit editor;
    private boolean shareAfterSave;

    public EditSaveTask(ActivityEdit e, boolean share) {
        this.editor = e;
        e.saveProgressLayout.setVisibility(View.VISIBLE);
        this.shareAfterSave = share;
        // Runs before doInBackground, so whatever saveEditedImage does to editor.bitmap is what
        // gets written.
        e.saveEditedImage();
    }

    @Override
    protected Void doInBackground(Void... v) {
        // With no bitmap nothing is written, and onPostExecute then finds no file and leaves the
        // editor open.
        if (editor.bitmap != null) {
            Bitmap bitmap = ActivityEdit.scaleBitmap(editor.bitmap, 300, 300);
            FileOutputStream full = null;
            FileOutputStream thumb = null;
            try {
                full = new FileOutputStream(editor.filePath);
                thumb = new FileOutputStream(editor.thumbPath);
                editor.bitmap.compress(Bitmap.CompressFormat.PNG, 100, full);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumb);
            } catch (Exception ex) {
                ex.printStackTrace();
                // an image opened but not written whole is not kept, so it is not taken as saved
                if (full != null) new File(editor.filePath).delete();
            } finally {
                // Each stream is closed in its own try, so a failing close of the full image still
                // lets the thumbnail close.
                try {
                    if (full != null) {
                        full.flush();
                        full.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (thumb != null) {
                        thumb.flush();
                        thumb.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    protected void onPostExecute(Void v) {
        File f = new File(editor.filePath);
        // The edit flags are cleared whether or not the write succeeded.
        editor.cropApplied = false;
        editor.isNewImage = false;
        editor.rotated = false;
        editor.saveProgressLayout.setVisibility(View.GONE);
        // Share or leave only when the image is on disk; otherwise the editor stays open, though
        // the file_saved broadcast below is still sent.
        if (f.exists()) {
            if (shareAfterSave) {
                editor.shareFile(f);
            } else {
                // Scanning adds the saved file to the media index before the editor closes.
                MediaScannerConnection.scanFile(editor,
                        new String[]{editor.filePath}, null, null);
                editor.finish();
            }
        }
        LocalBroadcastManager.getInstance(editor.getApplicationContext()).sendBroadcast(new Intent("file_saved"));

    }
}
