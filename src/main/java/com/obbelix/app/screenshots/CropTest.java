/*
 * A service that shows the crop layout as a full-screen system overlay while it runs and removes
 * it when destroyed. The confirm button gets both a touch listener and a click listener. The
 * confirm and cancel handlers receive this service, so they can read the package-visible cropper
 * and views. The tests reach those same fields to drag the rectangle and press the buttons.
 */
package com.obbelix.app.screenshots;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen overlay where the crop rectangle of a crop shot is chosen. The overlay starts at the
 * screen's top-left corner, so the cropper's bounds are screen pixels.
 */
public class CropTest extends Service {

    private WindowManager windowManager;
    View cropView;
    CropImageView cropper;
    View button;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cropView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.crop_test, null);
        cropper = cropView.findViewById(R.id.ivCropper);
        button = cropView.findViewById(R.id.btnCropConfirm);
        button.setOnTouchListener(new CropTouchListener(this));
        button.setOnClickListener(new CropConfirmListener(this));
        cropView.findViewById(R.id.btnCropCancel).setOnClickListener(new CropCancelListener(this));

        // Not focusable, so key events go to the windows below. LAYOUT_IN_SCREEN and NO_LIMITS let
        // the window cover the whole screen, status bar included, so its origin is the screen's
        // corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(cropView, params);
    }

    @Override
    public void onDestroy() {
        // Must pair with the addView in onCreate; the overlay would otherwise outlive the service.
        windowManager.removeView(cropView);
        super.onDestroy();
    }
}
