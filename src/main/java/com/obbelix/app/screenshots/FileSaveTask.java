/*
 * Writes a single screenshot to disk after the capture finishes. The constructor first calls
 * cropScreenshot on the bitmap held by the current ScreenshotTask, using the given coordinates.
 * The background step then writes ServiceButtons.lastScreenshot as a full PNG plus a thumbnail
 * scaled with 300 by 300 limits. Afterwards the floating buttons come back and a file_saved
 * broadcast lets the launcher reload its list.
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

class FileSaveTask extends AsyncTask<Void, Void, Void> {
    final ServiceButtons buttons;
    private String outputPath, thumbPath;

    public FileSaveTask(ServiceButtons b, String outFile, String outThumb,
                        int[] coordinates) {
        this.buttons = b;
        // Cropping happens here on the calling thread, before doInBackground reads lastScreenshot.
        b.cropScreenshot(b.screenCapture.getBitmap(), coordinates);
        this.outputPath = outFile;
        this.thumbPath = outThumb;
    }

    @Override
    protected Void doInBackground(Void... imgs) {
        // With no screenshot nothing is written, and onPostExecute skips the media scan.
        if (ServiceButtons.lastScreenshot != null) {
            Bitmap bitmap = ServiceButtons.scaleToFit(ServiceButtons.lastScreenshot, 300, 300);
            FileOutputStream full = null;
            FileOutputStream thumb = null;
            try {
                full = new FileOutputStream(outputPath);
                thumb = new FileOutputStream(thumbPath);
                ServiceButtons.lastScreenshot.compress(Bitmap.CompressFormat.PNG, 100, full);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumb);
            } catch (Exception ex) {
                ex.printStackTrace();
                // an image opened but not written whole is not kept, so it is not taken as saved
                if (full != null) new File(outputPath).delete();
            } finally {
                // Separate try blocks, so a failing close of the full image still lets the
                // thumbnail close.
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
        if (new File(outputPath).exists()) {
            MediaScannerConnection.scanFile(buttons, new String[]{outputPath},
                    null, null);
        }
        // The buttons are shown again even when nothing was saved, so the control never stays
        // hidden after a shot.
        buttons.buttonContainer.setVisibility(View.VISIBLE);

        LocalBroadcastManager.getInstance(buttons.getApplicationContext()).sendBroadcast(new Intent("file_saved"));
    }
}
