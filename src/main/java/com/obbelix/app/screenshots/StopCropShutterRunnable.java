/*
 * A Runnable that calls stopSelf on the CropShutter it was given, so the stop can be posted with a
 * delay.
 */
package com.obbelix.app.screenshots;

/**
 * Stops the service whenever it is run, so the stop can be handed off as a task.
 */
class StopCropShutterRunnable implements Runnable {

    final CropShutter service;

    StopCropShutterRunnable(CropShutter cropShutter) {

        this.service = cropShutter;
    }

    @Override
    public void run() {

        service.stopSelf();
    }
}
