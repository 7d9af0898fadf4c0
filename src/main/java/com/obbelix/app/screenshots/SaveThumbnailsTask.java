package com.obbelix.app.screenshots;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/***
 * saves a full-size PNG and a JPEG thumbnail of each provided screenshot,
 * then renders the multi-mode thumbnail layout and saves it if an image was generated
 ***/

class SaveThumbnailsTask extends AsyncTask<ScreenshotTask, Integer, Void> {

    /**
     * Supplies the frames, random angle arrays and prefs, and stops itself once saving ends.
     */
    final MultiThumbUpdater updater;

    private String[] pngPaths, jpegPaths;
    private Bitmap thumbnail;
    private Bitmap[] bitmaps;

    SaveThumbnailsTask(MultiThumbUpdater multiThumbHandler) {

        this.updater = multiThumbHandler;
    }

    @Override
    protected void onPreExecute() {

        // hide root layout
        updater.rootThumbLayout.setVisibility(View.INVISIBLE);

        // nextInt(3) gives 0..2, so each array read below needs at least three entries.
        Random randomizer = new Random();

        // set random rotations for thumbnail layouts
        updater.thumbLayout1.setRotation(updater.rotations[randomizer.nextInt(3)]);
        // The second and third frames take their angles from xOffsets and yOffsets.
        updater.thumbLayout2.setRotation(updater.xOffsets[randomizer.nextInt(3)]);

        // A third frame is used only when more than two shots are set. With two shots it stays
        // hidden.
        if (updater.prefs.getInt("multi_count", 3) > 2)
            updater.thumbLayout3.setRotation(updater.yOffsets[randomizer.nextInt(3)]);

        else updater.thumbLayout3.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Void doInBackground(ScreenshotTask... savedShots) {

        // One slot per screenshot; the paths are recorded even for shots that are skipped.
        int shotCount = savedShots.length;
        bitmaps = new Bitmap[shotCount];

        pngPaths = new String[shotCount];
        jpegPaths = new String[shotCount];

        FileOutputStream jpegStream = null, pngStream = null;

        // save PNG and JPEG versions of newly taken screenshots
        for (int shot = 0; shot < shotCount; shot++) {

            bitmaps[shot] = ServiceButtons.orientBitmap(savedShots[shot].getBitmap());

            // get file and thumbnail path
            pngPaths[shot] = savedShots[shot].getFilePath();
            jpegPaths[shot] = savedShots[shot].getThumbPath();

            // A null bitmap skips saving that shot and updates no frame.
            if (bitmaps[shot] != null) {

                // resample bitmap to create small versions for main view
                thumbnail = updater.scaleBitmap(bitmaps[shot], 300, 300, shot);

                // The value is the shot index. onProgressUpdate fills frames for 0..2 only.
                publishProgress(shot); // update progress status

                try {

                    // open file and thumb output streams
                    pngStream = new FileOutputStream(pngPaths[shot]);
                    jpegStream = new FileOutputStream(jpegPaths[shot]);

                    // store full version of PNG file and reduced JPEG thumb
                    bitmaps[shot].compress(Bitmap.CompressFormat.PNG, 100, pngStream);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream);
                    // each shot's pair is closed here, before the next shot opens its own
                    pngStream.close();
                    jpegStream.close();

                } catch (Exception fnf) {

                    fnf.printStackTrace();
                }
            }
        }

        // A null result means no combined thumbnail is written.
        Bitmap multiThumb = updater.renderLayout();

        if (multiThumb != null) {

            try {

                // For example, ".../1.jpeg" becomes ".../multi_thumb.png", the name
                // FileGridAdapter shows for a folder. If the path has no "1.jpeg", it stays
                // unchanged.
                jpegStream = new FileOutputStream(jpegPaths[0].replace("1.jpeg", "multi_thumb.png"));
                multiThumb.compress(Bitmap.CompressFormat.PNG, 100, jpegStream);

            } catch (Exception err) {

                err.printStackTrace();
            }
        }


        try {

            if (pngStream != null) { // flush and close file streams

                pngStream.flush();
                pngStream.close();
            }

            if (jpegStream != null) { // flush and close thumb streams

                jpegStream.flush();
                jpegStream.close();
            }

        } catch (IOException err) {

            err.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... prog) {

        // There are only three frames; other indices fall through with no update.
        switch (prog[0]) {

            case 0: // first screenshot

                updater.thumbImage1.setImageBitmap(thumbnail);
                break;

            case 1: // second screenshot

                updater.thumbImage2.setImageBitmap(thumbnail);
                break;

            case 2: // third screenshot

                updater.thumbImage3.setImageBitmap(thumbnail);
                break;
        }
    }

    @Override
    protected void onPostExecute(Void result) {

        // hide root layout
        updater.rootThumbLayout.setVisibility(View.GONE);

        // notify that the files were saved
        LocalBroadcastManager.getInstance(updater).sendBroadcast(new Intent("file_saved"));
        // Both the "file_saved" and "files_saved" actions are sent, so receivers of either are
        // notified.
        LocalBroadcastManager.getInstance(updater).sendBroadcast(new Intent("files_saved"));
        // The service stops only after both broadcasts are sent.
        updater.stopSelf(); // terminate service
    }
}
