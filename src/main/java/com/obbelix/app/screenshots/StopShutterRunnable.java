/*
 * Stops the given Shutter service when the runnable is run.
 */
package com.obbelix.app.screenshots;

class StopShutterRunnable implements Runnable {
    final Shutter shutter;

    StopShutterRunnable(Shutter s) {
        this.shutter = s;
    }

    @Override
    public void run() {
        shutter.stopSelf();
    }
}
