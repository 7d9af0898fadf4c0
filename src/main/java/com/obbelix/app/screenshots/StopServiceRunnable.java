/*
 * Stops the ServiceButtons service; ButtonsTouchListener posts it to run after the fly-out
 * animation.
 */
package com.obbelix.app.screenshots;

class StopServiceRunnable implements Runnable {
    final ButtonsTouchListener touchListener;

    StopServiceRunnable(ButtonsTouchListener t) {
        this.touchListener = t;
    }

    @Override
    public void run() {
        touchListener.buttons.stopSelf();
    }
}
