/*
 * Handles every touch on the floating control. A press records where it started and asks
 * sampleColorAt which action lies under the finger. A move beyond a small distance becomes a drag,
 * which shifts the overlay window when no action was under the press. A release that was not a
 * drag runs the chosen action: a single shot, a burst, a crop shot or closing the control. All of
 * this works through state held in ServiceButtons, which the receiver and timer classes read
 * later.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class ButtonsTouchListener implements View.OnTouchListener {
    final ServiceButtons buttons;

    ButtonsTouchListener(ServiceButtons s) {
        this.buttons = s;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Both are taken before this event updates lastTouch, so on a move they measure from the
        // press to the previous event's position, not to this one.
        int xDiff = buttons.lastTouchX - buttons.downX;
        int yDiff = buttons.lastTouchY - buttons.downY;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                buttons.lastTouchX = (int) e.getRawX();
                buttons.lastTouchY = (int) e.getRawY();
                buttons.downX = buttons.lastTouchX;
                buttons.downY = buttons.lastTouchY;
                // The value sampleColorAt returns for the touch point in the ivHotspots view picks
                // the action run on release; 0 makes the press a drag handle for the window.
                buttons.shotIndex = buttons.sampleColorAt(R.id.ivHotspots, e.getX(), e.getY());
                break;

            case MotionEvent.ACTION_UP:
                // A press that turned into a drag runs no action when it is released.
                if (!buttons.dragging) {
                    switch (buttons.shotIndex) {
                        // A single shot hides the buttons, shows the flash and starts the shot
                        // timer for one tick.
                        case 1:
                            buttons.buttonContainer.setVisibility(View.GONE);
                            buttons.flashView.setVisibility(View.VISIBLE);
                            buttons.tick = 1;
                            buttons.startMultiTimer();
                            break;

                        case 2:
                            buttons.buttonContainer.setVisibility(View.GONE);
                            buttons.flashView.setVisibility(View.VISIBLE);
                            // A burst uses the multi_count preference, default 3, as both tick
                            // count and thumbIndex; ServiceButtonsReceiver counts thumbIndex down
                            // to pick each shot's slot.
                            buttons.tick = buttons.prefs.getInt("multi_count", 3);
                            buttons.thumbIndex = buttons.tick;
                            buttons.startMultiTimer();
                            break;

                        case 3:
                            buttons.buttonContainer.setVisibility(View.GONE);
                            buttons.flashView.setVisibility(View.VISIBLE);
                            buttons.tick = 1;
                            // The crop shot also sets tick to 1, but starts CropTest instead of
                            // the shot timer.
                            buttons.startService(new Intent(buttons, CropTest.class));
                            break;

                        case 4:
                            try {
                                v.setBackgroundResource(R.drawable.anim_menu_fly_out);
                                AnimationDrawable frameAnimation = (AnimationDrawable) v.getBackground();
                                frameAnimation.start();
                                // Stopping waits 600 ms after the fly-out animation starts, so it
                                // can play before the service goes away.
                                new Handler().postDelayed(new StopServiceRunnable(this), 600);
                            } catch (OutOfMemoryError err) {
                                err.printStackTrace();
                                buttons.stopSelf();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Cleared on every release so the next press starts out as a tap.
                buttons.dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) e.getRawX() - buttons.lastTouchX;
                int dy = (int) e.getRawY() - buttons.lastTouchY;
                // lastTouch follows the finger, so dx and dy are per-event deltas added to the
                // window position.
                buttons.lastTouchX = (int) e.getRawX();
                buttons.lastTouchY = (int) e.getRawY();

                // Example: press at x 100, then moves to 103, 107 and 108 give xDiff 0, 3 and 7,
                // so only the third move starts the drag, shifting the window by dx 1.
                if (Math.abs(xDiff) >= 5 || Math.abs(yDiff) >= 5) {
                    buttons.dragging = true;
                    // Only a drag that began where shotIndex is 0 moves the overlay; a drag from
                    // an action point just cancels that action.
                    if (buttons.shotIndex == 0) {
                        buttons.buttonsParams.x += dx;
                        buttons.buttonsParams.y += dy;
                        buttons.windowManager.updateViewLayout(buttons.buttonsView, buttons.buttonsParams);
                        break;
                    }
                }
                break;
        }
        return true;
    }
}
