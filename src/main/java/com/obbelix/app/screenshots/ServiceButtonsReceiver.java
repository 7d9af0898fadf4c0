/*
 * Drives the capture flow inside ServiceButtons through local broadcasts. On shutter_done it
 * builds the output paths and starts a ScreenshotTask, either screenCapture for a single shot or
 * one thumbSlots entry per burst shot. On screencap_finish a single shot is opened in the editor
 * or saved, and the last burst shot starts MultiThumbUpdater. Other actions bring the buttons
 * back, stop the service or resize the burst slots.
 */
package com.obbelix.app.screenshots;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

class ServiceButtonsReceiver extends BroadcastReceiver {
    final ServiceButtons buttons;

    ServiceButtonsReceiver(ServiceButtons s) {
        this.buttons = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("screencap_finish")) {
            String file = intent.getStringExtra("file");
            String thumb = intent.getStringExtra("thumb");
            // A missing single extra is treated as a single shot.
            if (intent.getBooleanExtra("single", true)) { // single shot
                buttons.flashView.setVisibility(View.GONE);
                // The edit_before_save preference, default false, sends the shot to the editor
                // instead of straight to disk.
                if (buttons.prefs.getBoolean("edit_before_save", false)) {
                    buttons.openEditor(file, thumb, intent.getIntArrayExtra("points"));
                } else {
                    new FileSaveTask(buttons, file, thumb, intent.getIntArrayExtra("points")).execute();
                }
            } else { // multi shot
                int currentIndex = intent.getIntExtra("multi_index", 0);
                // Only the burst's last slot, index tick - 1, ends the flash and starts
                // MultiThumbUpdater; with tick 3, slots 0 and 1 do nothing here.
                if (currentIndex == buttons.tick - 1) {
                    buttons.flashView.setVisibility(View.GONE);
                    Intent thumbnail = new Intent(buttons, MultiThumbUpdater.class);
                    thumbnail.setAction("create_thumb");
                    buttons.startService(thumbnail);
                }
            }
        } else if (intent.getAction().equals("crop_canceled")) {
            buttons.flashView.setVisibility(View.GONE);
            buttons.buttonContainer.setVisibility(View.VISIBLE);
        } else if (intent.getAction().equals("shutter_done")) {
            int sNum = intent.getIntExtra("shot_num", 0);
            // Shot number 0, the default, means a single shot and gives an empty number.
            String shotNumber = sNum == 0 ? "" : String.valueOf(sNum);
            // build the output paths and start the capture
            String finalImg;
            String finalThumb;
            String saveTo = buttons.savePath;
            String thumbTo = buttons.thumbsPath;

            if (shotNumber.equals("")) {
                // Example: a single shot at millis 1000 goes to savePath/single_1000.png, and its
                // thumbnail takes the same name under thumbsPath.
                String path = "/single_" + System.currentTimeMillis() + ".png";
                finalImg = saveTo + path;
                finalThumb = thumbTo + path;
            } else {
                // The first shot of a burst stamps multi_time_millis, so every later shot of that
                // burst lands in the same multi_ folder.
                if (sNum == 1)
                    buttons.prefs.edit().putLong("multi_time_millis", System.currentTimeMillis()).commit();
                String multi = "/multi_" + buttons.prefs.getLong("multi_time_millis", System.currentTimeMillis());
                saveTo += multi;
                thumbTo += multi;
                File save = new File(saveTo);
                if (!save.exists())
                    save.mkdir();
                File thumb = new File(thumbTo);
                if (!thumb.exists())
                    thumb.mkdir();

                // Example: shot 2 of a burst stamped 1000 goes to savePath/multi_1000/2.png, with
                // thumbnail thumbsPath/multi_1000/2.jpeg.
                finalImg = saveTo + "/" + shotNumber + ".png";
                finalThumb = thumbTo + "/" + shotNumber + ".jpeg";
            }

            // tick 1 covers single and crop shots; these reuse screenCapture, marked single by
            // index -1, which FileSaveTask later reads.
            if (buttons.tick == 1) {

                buttons.screenCapture = new ScreenshotTask(buttons, buttons.grabber);
                buttons.screenCapture.configure(finalImg, finalThumb, intent.getIntArrayExtra("points"), -1);
                buttons.screenCapture.execute();

            } else {

                // Slots fill from 0 upward: with tick 3 and thumbIndex starting at 3, the three
                // shots take slots 0, 1 and 2.
                int index = buttons.tick - buttons.thumbIndex;
                buttons.thumbIndex--;

                buttons.thumbSlots[index] = new ScreenshotTask(buttons, buttons.grabber);
                buttons.thumbSlots[index].configure(finalImg, finalThumb, null, index);

                buttons.thumbSlots[index].execute();
            }


        } else if (intent.getAction().equals("edit_finished")) {
            buttons.buttonContainer.setVisibility(View.VISIBLE);
        } else if (intent.getAction().equals("finish")) {
            buttons.stopSelf();
        } else if (intent.getAction().equals("files_saved")) {
            buttons.buttonContainer.setVisibility(View.VISIBLE);
        } else if (intent.getAction().equals("multi_count_changed")) {
            // The slot array is rebuilt at the new burst size, and tasks held in the old array are
            // dropped.
            buttons.thumbSlots = new ScreenshotTask[buttons.prefs.getInt("multi_count", 3)];
        }
    }
}
