/*
 * Once run, gives the floating control its starting background frame and attaches the shared touch
 * listener from ServiceButtons, so taps and drags start being handled.
 */
package com.obbelix.app.screenshots;

class ButtonsSetupRunnable implements Runnable {
    final ServiceButtons buttons;

    ButtonsSetupRunnable(ServiceButtons s) {
        this.buttons = s;
    }

    @Override
    public void run() {
        buttons.shotTypeIcon.setBackgroundResource(R.drawable.anim_menu_fly_in_frame_0024);
        buttons.shotTypeIcon.setOnTouchListener(buttons.touchListener);
    }
}
