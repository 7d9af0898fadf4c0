package com.obbelix.app.screenshots;

import android.content.Intent;
import android.view.View;

/**
 * Confirms the crop selection.
 */
class CropConfirmListener implements View.OnClickListener {

    final CropTest cropTest;

    CropConfirmListener(CropTest cropTestActivity) {

        this.cropTest = cropTestActivity;
    }

    @Override
    public void onClick(View view) {

        // hide crop view, start the crop shutter with the selected bounds, then stop this service

        cropTest.cropView.setVisibility(View.INVISIBLE);

        Intent serviceIt = new Intent(cropTest, CropShutter.class);
        // The bounds travel in the "points" extra, so CropShutter must read that key.
        serviceIt.putExtra("points", cropTest.cropper.getCropBounds());

        cropTest.startService(serviceIt);

        // Stopped only after startService, once the bounds are already in the intent.
        cropTest.stopSelf();
    }
}
