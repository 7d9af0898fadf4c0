/*
 * When its view is clicked, broadcasts a local "crop_canceled" intent through the CropTest's
 * application context, then stops that CropTest, so the broadcast goes out before the stop.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class CropCancelListener implements View.OnClickListener {

    final CropTest cropTest;

    CropCancelListener(CropTest cropTestActivity) {

        this.cropTest = cropTestActivity;
    }

    @Override
    public void onClick(View view) {

        LocalBroadcastManager.getInstance(cropTest.getApplicationContext())
                .sendBroadcast(new Intent("crop_canceled"));

        cropTest.stopSelf();
    }
}
