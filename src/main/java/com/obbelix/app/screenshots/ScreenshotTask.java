/*
 * Runs one root screen capture off the main thread and keeps the resulting bitmap. Before execute,
 * configure sets the target image and thumbnail paths, the crop points and the burst slot index.
 * When the capture ends, ServiceButtonsReceiver gets all of these as extras of a screencap_finish
 * broadcast. It reads the bitmap back through getBitmap, via ServiceButtons.screenCapture.
 */
package com.obbelix.app.screenshots;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Captures the screen in the background and broadcasts the result when the capture is complete
 */
public class ScreenshotTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Bitmap bitmap;
    private RootScreenGrabber grabber;
    private String filePath, thumbPath;
    /**
     * Crop coordinates passed on in the broadcast; burst shots configure them as null.
     */
    private int[] points;
    private int multiIndex;
    /**
     * Set only by configure: true exactly when the index is -1.
     */
    private boolean single;


    /**
     * constructor to get a reference to the {@link RootScreenGrabber}
     *
     * @param g the screen capture device
     */
    public ScreenshotTask(Context c, RootScreenGrabber g) {
        this.context = c;
        this.bitmap = null;
        this.filePath = null;
        this.thumbPath = null;
        this.points = null;
        this.grabber = g;
    }

    /**
     * Call before execute; otherwise the broadcast carries null paths and points, index 0 and
     * single false.
     */
    public void configure(String file, String thumb, int[] p, int i) {
        this.filePath = file;
        this.thumbPath = thumb;
        this.points = p;
        this.multiIndex = i;
        this.single = i == -1;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getThumbPath() {
        return this.thumbPath;
    }

    @Override
    protected Void doInBackground(Void... v) {
        // The bitmap stays null when the capture failed, and it is read later through getBitmap.
        bitmap = grabber.captureScreen();
        return null;
    }

    protected void onPostExecute(Void v) {
        Intent bc = new Intent("screencap_finish");
        bc.putExtra("file", filePath);
        bc.putExtra("thumb", thumbPath);
        bc.putExtra("points", points);
        bc.putExtra("multi_index", multiIndex);
        bc.putExtra("single", single);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bc);
        super.onPostExecute(v);
    }
}
