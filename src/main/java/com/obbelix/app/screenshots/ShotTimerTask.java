/*
 * Timer callback that posts each tick's work to the given handler, so ShotTickRunnable runs on the
 * handler's thread, not the timer's.
 */
package com.obbelix.app.screenshots;

import android.os.Handler;

import java.util.TimerTask;

class ShotTimerTask extends TimerTask {
    final ServiceButtons buttons;
    final Handler handler;

    ShotTimerTask(ServiceButtons b, Handler h) {
        this.buttons = b;
        this.handler = h;
    }

    @Override
    public void run() {
        handler.post(new ShotTickRunnable(this));
    }
}
