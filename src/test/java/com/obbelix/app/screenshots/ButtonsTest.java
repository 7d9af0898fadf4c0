/*
 * Robolectric tests of the floating buttons service. Host starts the service, fakes the screen
 * capture, advances time and records started services and local broadcasts. Taps land on one icon,
 * and their coordinates pick the button: (30, 30) takes a single shot, (150, 30) a multi shot,
 * (30, 150) a crop shot and (150, 150) closes. Each test checks what is written to the save and
 * thumbnail folders and what is broadcast.
 */
package com.obbelix.app.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

    private Host host;
    private ServiceButtons buttons;
    /**
     * The same preference file the app reads, so edits here change the service's behaviour.
     */
    private final SharedPreferences prefs = Host.app().getSharedPreferences("app_prefs", 0);

    @Before
    public void setUp() {
        host = new Host().listen("file_saved", "files_saved");
        buttons = host.start(ServiceButtons.class).get();
        // Lets 700 ms of the service's delayed startup work pass before any touch.
        host.run(Duration.ofMillis(700));
    }

    private void touch(int action, int x, int y) {
        // Events are built with a time of zero, so only the action and coordinates matter.
        buttons.shotTypeIcon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void untilButtonsShow() {
        host.until(() -> buttons.buttonContainer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void singleShotIsSavedUprightWithThumbnail() throws Exception {
        // A 320x470 screen whose red mark sits at the top-left, so it is already upright.
        Host.screen(Host.marked(320, 470, 0, 0));
        tap(30, 30);
        // The buttons hide and the flash shows at once, before the capture finishes.
        assertEquals(View.GONE, buttons.buttonContainer.getVisibility());
        assertEquals(View.VISIBLE, buttons.flashView.getVisibility());
        untilButtonsShow();
        assertEquals(Shutter.class.getName(), host.started.get(0).getComponent().getClassName());
        File[] shots = host.save.listFiles((dir, name) -> name.startsWith("single_"));
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(320, shot.getWidth());
        assertEquals(Color.RED, shot.getPixel(0, 0));
        Bitmap thumb = BitmapFactory.decodeFile(new File(host.thumbs, shots[0].getName()).getPath());
        assertTrue(thumb.getWidth() <= 300 && thumb.getHeight() <= 300);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));
        assertTrue(host.broadcasts.contains("file_saved"));
    }

    @Test
    public void aCaptureThatRootRefusesShowsTheDialogAndTheButtons() throws Exception {
        // no screen: the su stand-in refuses, as where root was taken back
        new File(System.getenv("SCREENCAP_IMAGE")).delete();
        // the capture runs on a thread of its own, as in the app
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        tap(30, 30);
        untilButtonsShow();
        host.until(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(buttons.getString(R.string.check_root_mssg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, host.save.listFiles((dir, name) -> name.startsWith("single_")).length);
    }

    @Test
    public void aSavePathOfTheUsersKeepsItsThumbnailsInItsThumbsFolder() throws Exception {
        File custom = new File(host.save.getParentFile(), "Custom");
        prefs.edit().putString("save_path", custom.getPath()).commit();
        // The service is restarted so it picks up the new save path.
        host.running.remove(ServiceButtons.class.getName()).destroy();
        buttons = host.start(ServiceButtons.class).get();
        host.run(Duration.ofMillis(700));
        Host.screen(Host.marked(320, 470, 0, 0));
        tap(30, 30);
        untilButtonsShow();
        File[] shots = custom.listFiles((dir, name) -> name.startsWith("single_"));
        assertEquals(320, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
        File thumb = new File(custom, ".thumbs/" + shots[0].getName());
        assertTrue(thumb.exists());
        // The gallery lists the custom folder's thumbnail, not the default one's.
        ActivityLauncher gallery = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        assertEquals(1, gallery.adapter.getCount());
        assertEquals(thumb.getPath(), gallery.adapter.getFilePath(0));
    }

    @Test
    public void editBeforeSaveOpensTheEditorOnTheShot() throws Exception {
        prefs.edit().putBoolean("edit_before_save", true).commit();
        Host.screen(Host.marked(320, 470, 0, 0));
        tap(30, 30);
        host.until(() -> shadowOf(buttons).peekNextStartedActivity() != null);
        Intent editor = shadowOf(buttons).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("filepath").matches(".*/single_\\d+\\.png"));
        assertTrue(editor.getStringExtra("thumbpath").contains("/.thumbs/single_"));
        // The shot is held in memory for the editor; nothing is written yet.
        assertEquals(470, ServiceButtons.getLastScreenshot().getHeight());
        assertEquals(0, host.save.listFiles((dir, name) -> name.startsWith("single_")).length);
    }

    @Test
    public void aRedCornerTurnsTheCaptureUpright() {
        // The red mark at the bottom-right needs a half turn, which keeps 320 as the width. The
        // other two corners need a quarter turn, which makes the width 470.
        int[][] corners = {{319, 0}, {319, 469}, {0, 469}};
        for (int[] corner : corners) {
            Bitmap upright = ServiceButtons.orientBitmap(Host.marked(320, 470, corner[0], corner[1]));
            assertEquals(Color.RED, upright.getPixel(0, 0));
            assertEquals(corner[0] == 319 && corner[1] == 469 ? 320 : 470, upright.getWidth());
        }
    }

    @Test
    public void multiShotSavesTheSeriesInOneFolder() throws Exception {
        // Three shots, one second apart.
        prefs.edit().putInt("multi_count", 3).putInt("multi_interval", 1000).commit();
        Host.screen(Host.marked(320, 470, 0, 0));
        // the tasks run on a thread of their own, as in the app, so the frames are shown while the
        // folder's thumbnail is drawn
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tap(150, 30);
        untilButtonsShow();
        host.until(() -> host.broadcasts.contains("files_saved"));
        background.shutdown();
        List<String> numbers = new ArrayList<>();
        for (Intent started : host.started) {
            if (started.getComponent().getClassName().equals(Shutter.class.getName()))
                numbers.add(started.getStringExtra("shot_num"));
        }
        // Each Shutter start carries the count-down number of its shot.
        assertEquals(List.of("3", "2", "1"), numbers);
        File[] folders = host.save.listFiles((dir, name) -> name.startsWith("multi_"));
        assertEquals(1, folders.length);
        File thumbs = new File(host.thumbs, folders[0].getName());
        for (int i = 1; i <= 3; i++) {
            assertEquals(320, BitmapFactory.decodeFile(new File(folders[0], i + ".png").getPath()).getWidth());
            assertTrue(new File(thumbs, i + ".jpeg").exists());
        }
        Bitmap folder = BitmapFactory.decodeFile(new File(thumbs, "multi_thumb.png").getPath());
        assertEquals(400, folder.getWidth());
        // More than 40000 blue pixels shows the mostly blue frames were drawn into the 400-wide
        // folder thumbnail.
        assertTrue(Host.count(folder, Color.BLUE) > 40000);
        assertTrue(host.broadcasts.contains("file_saved"));
    }

    @Test
    public void aNewCountResizesTheSlots() {
        prefs.edit().putInt("multi_count", 5).commit();
        LocalBroadcastManager.getInstance(buttons).sendBroadcast(new Intent("multi_count_changed"));
        host.run(Duration.ofMillis(100));
        assertEquals(5, ServiceButtons.thumbSlots.length);
    }

    @Test
    public void cropShotSavesTheDraggedRectangle() throws Exception {
        Bitmap screen = Host.marked(320, 470, 0, 0);
        screen.setPixel(70, 110, Color.GREEN);
        Host.screen(screen);
        tap(30, 150);
        host.run(Duration.ofMillis(200));
        CropTest crop = (CropTest) host.running.get(CropTest.class.getName()).get();
        // the rectangle starts at (80, 117)-(240, 352): a corner is dragged, then the inside
        Host.stroke(crop.cropper, 80, 117, 60, 100);
        Host.stroke(crop.cropper, 150, 200, 160, 210);
        // The corner drag gives dx -20 and dy -17, moving the left-top corner to (60, 100). The
        // inside drag adds 10 to each, giving (70, 110). The size is 240-60 = 180 by 352-100 =
        // 252.
        assertEquals(List.of(70, 110, 180, 252), List.of(crop.cropper.getCropBounds()[0], crop.cropper.getCropBounds()[1],
                crop.cropper.getCropBounds()[2], crop.cropper.getCropBounds()[3]));
        crop.button.performClick();
        untilButtonsShow();
        File[] shots = host.save.listFiles((dir, name) -> name.startsWith("single_"));
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(180, shot.getWidth());
        assertEquals(252, shot.getHeight());
        // The pixel set green at (70, 110) becomes the crop's first pixel, so overlay pixels match
        // screen pixels one to one.
        assertEquals(Color.GREEN, shot.getPixel(0, 0));

        tap(30, 150);
        host.run(Duration.ofMillis(200));
        crop = (CropTest) host.running.get(CropTest.class.getName()).get();
        // shrunk as far as it goes by a corner, the rectangle still moves by its middle
        Host.stroke(crop.cropper, 240, 352, 20, 30);
        int[] smallest = crop.cropper.getCropBounds();
        // The drag runs from the centre (140, 177) to (240, 277), a delta of 100 each way, so the
        // left-top corner ends at (180, 217).
        Host.stroke(crop.cropper, 80 + smallest[2] / 2, 117 + smallest[3] / 2, 180 + smallest[2] / 2, 217 + smallest[3] / 2);
        assertEquals(List.of(180, 217), List.of(crop.cropper.getCropBounds()[0], crop.cropper.getCropBounds()[1]));
        crop.cropView.findViewById(R.id.btnCropCancel).performClick();
        host.run(Duration.ofMillis(200));
        // Cancel brings the buttons back and stops the overlay service.
        assertEquals(View.VISIBLE, buttons.buttonContainer.getVisibility());
        assertFalse(host.running.containsKey(CropTest.class.getName()));
    }

    @Test
    public void closePlaysTheFlyOutAndStopsTheService() {
        // An odd position, so the saved value proves it came from the window.
        buttons.buttonsParams.x = 42;
        tap(150, 150);
        // Still running at 400 ms while the fly-out plays, and gone by 800 ms.
        host.run(Duration.ofMillis(400));
        assertTrue(host.running.containsKey(ServiceButtons.class.getName()));
        host.run(Duration.ofMillis(400));
        assertFalse(host.running.containsKey(ServiceButtons.class.getName()));
        assertEquals(42, prefs.getInt("float_menu_x", 0));
    }

    @Test
    public void dragMovesTheWindowAndTheNextStartOpensThere() {
        int x = buttons.buttonsParams.x, y = buttons.buttonsParams.y;
        touch(MotionEvent.ACTION_DOWN, 90, 90);
        touch(MotionEvent.ACTION_MOVE, 96, 90);
        // The window moves by the whole offset from the down point, (+20, +10), including the
        // first 6 px move.
        touch(MotionEvent.ACTION_MOVE, 116, 100);
        touch(MotionEvent.ACTION_UP, 116, 100);
        assertEquals(x + 20, buttons.buttonsParams.x);
        assertEquals(y + 10, buttons.buttonsParams.y);
        assertEquals(View.VISIBLE, buttons.buttonContainer.getVisibility());

        host.running.remove(ServiceButtons.class.getName()).destroy();
        assertEquals(x + 20, host.start(ServiceButtons.class).get().buttonsParams.x);
    }

    @Test
    public void aDragFromAButtonNeitherMovesNorShoots() {
        int x = buttons.buttonsParams.x;
        // The down lands on the single-shot button; dragging from there must neither move the
        // window nor trigger a capture.
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        touch(MotionEvent.ACTION_MOVE, 40, 30);
        touch(MotionEvent.ACTION_MOVE, 60, 30);
        touch(MotionEvent.ACTION_UP, 60, 30);
        assertEquals(x, buttons.buttonsParams.x);
        assertEquals(View.VISIBLE, buttons.buttonContainer.getVisibility());
    }
}
