/*
 * Body of each shot-timer tick on the handler's thread: starts the Shutter service with a shot
 * number, advances multiIndex and stops the timer after the last tick.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;

class ShotTickRunnable implements Runnable {
    final ShotTimerTask task;

    ShotTickRunnable(ShotTimerTask t) {
        this.task = t;
    }

    @Override
    public void run() {
        Intent shutter = new Intent(task.buttons, Shutter.class);
        // With multi_count 3 and multiIndex at 0, 1 and 2, shots are numbered 3, 2 and 1; single
        // shots get an empty number.
        shutter.putExtra("shot_num", task.buttons.tick > 1 ? String.valueOf(
                Math.abs(task.buttons.multiIndex - task.buttons.prefs.getInt("multi_count", 3))) : "");
        task.buttons.startService(shutter);
        task.buttons.multiIndex++;
        // Cancelled once multiIndex reaches tick, so no further shutters start.
        if (task.buttons.tick == task.buttons.multiIndex) {
            task.buttons.multiTimer.cancel();
            task.buttons.multiTimer.purge();
        }
    }
}
