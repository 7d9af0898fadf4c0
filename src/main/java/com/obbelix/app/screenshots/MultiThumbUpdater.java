/*
 * Keeps a 400 by 400 overlay window holding a stacked thumbnail layout: onCreate attaches it and
 * onDestroy removes it. A "create_thumb" start command passes the static ServiceButtons.thumbSlots
 * array to a SaveThumbnailsTask constructed with this service. renderLayout draws the root
 * thumbnail layout into a bitmap of the same size, and scaleBitmap fits an image into a box while
 * keeping its aspect ratio. The rotation and offset arrays are filled once in onCreate.
 */
package com.obbelix.app.screenshots;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MultiThumbUpdater extends Service {

    SharedPreferences prefs;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    RelativeLayout rootThumbLayout, thumbLayout1, thumbLayout2, thumbLayout3;
    ImageView thumbImage1, thumbImage2, thumbImage3;
    int[] rotations, xOffsets, yOffsets;
    private final int thumbCount = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // super returns the default start mode; a null intent, which the system delivers when it
        // restarts a sticky service, stops the service.
        if (i != null) {
            if (i.getAction().equals("create_thumb"))
                startThumbTask(ServiceButtons.thumbSlots);
            else if (i.getAction().equals("update_thumb"))
                ;
        } else
            stopSelf();

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onCreate() {
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        rootView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_thumb_updater, null);
        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        // TYPE_SYSTEM_ERROR places the window above other apps and the lock screen. The
        // not-focusable and not-touch-modal flags let touches outside the window reach whatever
        // lies beneath.
        layoutParams = new WindowManager.LayoutParams(400, 400, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                , PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, layoutParams);
        initOffsets();
        // Views are bound after the window is added; renderLayout needs rootThumbLayout to be set.
        bindViews(rootView);
        super.onCreate();
    }

    private void startThumbTask(ScreenshotTask[] thumbSlots) {
        new SaveThumbnailsTask(MultiThumbUpdater.this).execute(thumbSlots);
    }

    /**
     * Index i holds the rotation and the x and y offsets for thumb i; thumbCount sizes all three
     * arrays.
     */
    private void initOffsets() {
        yOffsets = new int[thumbCount];
        xOffsets = new int[thumbCount];
        rotations = new int[thumbCount];
        rotations[0] = -8;
        rotations[1] = 9;
        rotations[2] = 11;
        xOffsets[0] = -3;
        xOffsets[1] = 8;
        xOffsets[2] = -5;
        yOffsets[0] = 2;
        yOffsets[1] = 5;
        yOffsets[2] = -7;
    }

    /**
     * Draws whatever the thumbnail views currently show into a new bitmap the size of the overlay
     * window.
     */
    final Bitmap renderLayout() {
        Bitmap src = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        rootThumbLayout.draw(canvas);
        return src;
    }

    /**
     * Keeps the source aspect ratio. A target wider than the source keeps its height, any other
     * keeps its width. Example: a 1080x1920 source with target 200x100 becomes 56x100. A
     * non-positive target returns the input unchanged.
     */
    final Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight, int screenType) {
        if (newHeight > 0 && newWidth > 0) {
            float ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
            float newRatio = (float) newWidth / (float) newHeight;
            if (newRatio > ratio)
                newWidth = (int) (ratio * newHeight);
            else
                newHeight = (int) (newWidth / ratio);
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
        }

        return bmp;
    }

    private void bindViews(View rootView) {
        rootThumbLayout = rootView.findViewById(R.id.rlMultiThumb);
        thumbLayout1 = rootView.findViewById(R.id.rlMultiThumb1);
        thumbLayout2 = rootView.findViewById(R.id.rlMultiThumb2);
        thumbLayout3 = rootView.findViewById(R.id.rlMultiThumb3);
        thumbImage1 = rootView.findViewById(R.id.ivMultiThumb1);
        thumbImage2 = rootView.findViewById(R.id.ivMultiThumb2);
        thumbImage3 = rootView.findViewById(R.id.ivMultiThumb3);
    }

    @Override
    public void onDestroy() {
        // Removes the overlay that onCreate added, so the window does not outlive the service.
        windowManager.removeView(rootView);
        super.onDestroy();
    }

}
