/*
 * Dims the CropTest button to 30% opacity while a touch is down and restores full opacity when the
 * touch lifts.
 */
package com.obbelix.app.screenshots;

import android.view.MotionEvent;
import android.view.View;

class CropTouchListener implements View.OnTouchListener {

    final CropTest cropTest;

    CropTouchListener(CropTest cropTestActivity) {

        this.cropTest = cropTestActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            cropTest.button.setAlpha(0.3f);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            cropTest.button.setAlpha(1f);
        }

        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
