/*
 * Robolectric tests of ActivityEdit. Each test opens the editor on a shot written to the save
 * folder, either as an existing gallery item or as a new shot taken from
 * ServiceButtons.lastScreenshot. It then clicks buttons and menu items, drags on the drawing and
 * crop views, and checks the bitmap in memory, the files saved, the dialogs and the broadcasts.
 * After every click the main looper idles 100 ms, so posted work has run before the asserts.
 */
package com.obbelix.app.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private Host host;
    private File file, thumb;
    private ActivityController<ActivityEdit> controller;
    private ActivityEdit editor;

    /** A 200x300 shot, green in its top-left quarter and blue elsewhere, with a red top-left pixel. */
    @Before
    public void setUp() throws IOException {
        host = new Host().listen("file_saved", "edit_finished");
        file = new File(host.save, "single_100.png");
        thumb = new File(host.thumbs, "single_100.png");
        Host.write(shot(), file);
        Host.write(shot(), thumb);
        // The extra_item_click extras open an already saved item; filepath and thumbpath open a
        // new shot instead.
        open(new Intent().putExtra("extra_item_click_file", file.getPath()).putExtra("extra_item_click_thumb", thumb.getPath()));
    }

    private static Bitmap shot() {
        Bitmap shot = Host.marked(200, 300, 0, 0);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 150; y++) shot.setPixel(x, y, Color.GREEN);
        shot.setPixel(0, 0, Color.RED);
        return shot;
    }

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(ActivityEdit.class, intent.setClass(Host.app(), ActivityEdit.class)).setup();
        editor = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(editor).clickMenuItem(id);
        idle();
    }

    private int icon(int id) {
        // Compares icons by the resource they were loaded from.
        return shadowOf(((ImageButton) editor.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Crop, with the rectangle's corners pulled past the image's edges so it takes all of it, then Done. */
    private void cropWholeImage() {
        click(R.id.btnCrop);
        CropImageView crop = editor.findViewById(R.id.ivCrop);
        // The top-left corner is dragged to (-1000, -1000), where it clamps to 0. The bottom-right
        // corner clamps to the view's size. The rectangle then covers the whole view, and clipping
        // to the bitmap yields the whole image.
        Host.stroke(crop, crop.getWidth() / 4, crop.getHeight() / 4, -1000, -1000);
        Host.stroke(crop, crop.getWidth() * 3 / 4, crop.getHeight() * 3 / 4, 1000, 1000);
        menu(R.id.action_done);
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void toolsColoursAndSizesAndAStrokeIsSaved() {
        View drawing = editor.findViewById(R.id.ivDrawing);
        // a line drawn before the panels open, and partly erased after
        Host.stroke(drawing, 20, 50, 60, 50, 100, 50, 140, 50);
        click(R.id.btnDraw);
        assertEquals(View.VISIBLE, visibility(R.id.llDrawTools));
        click(R.id.btnMarker);
        // Choosing the marker switches the colour and size icons to their marker versions.
        assertEquals(R.drawable.marker_color_2, icon(R.id.btnColor2));
        assertEquals(R.drawable.marker_size_2, icon(R.id.btnSize));
        click(R.id.btnDraw);
        click(R.id.btnColor);
        assertEquals(View.VISIBLE, visibility(R.id.llColorPalette));
        click(R.id.btnSize);
        // Opening the size bar closes the colour palette.
        assertEquals(View.GONE, visibility(R.id.llColorPalette));
        assertEquals(View.VISIBLE, visibility(R.id.llSizeBar));
        click(R.id.btnSize4);
        assertEquals(R.drawable.marker_size_4, icon(R.id.btnSize));
        click(R.id.btnEraser);
        // The eraser greys out colour and shows its own size icon.
        assertFalse(editor.findViewById(R.id.btnColor).isEnabled());
        assertEquals(R.drawable.eraser_size_3, icon(R.id.btnSize));
        // An erase stroke down x = 80 crosses the first line at y = 50, which is why green shows
        // there when saved.
        Host.stroke(drawing, 80, 20, 80, 40, 80, 60, 80, 80);

        click(R.id.btnDraw);
        click(R.id.btnPen);
        click(R.id.btnDraw);
        click(R.id.btnColor);
        click(R.id.btnColor2);
        assertEquals(R.drawable.pen_color_2, icon(R.id.btnColor));
        assertEquals(View.GONE, visibility(R.id.llColorPalette));
        click(R.id.btnSize);
        click(R.id.btnSize4);
        click(R.id.btnDraw);
        assertEquals(View.GONE, visibility(R.id.llDrawTools));

        Host.stroke(drawing, 20, 100, 60, 100, 100, 100, 140, 100);
        menu(R.id.action_save);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertTrue(Host.count(saved, editor.getColor(R.color.pen_2)) > 0);
        // The first line was drawn with the default pen colour before any tool change.
        assertEquals(editor.getColor(R.color.pen_1), saved.getPixel(40, 50));
        assertEquals(Color.GREEN, saved.getPixel(80, 50));
        assertEquals(Color.BLUE, saved.getPixel(199, 299));
        // A pixel no stroke touched keeps the shot's colour.
        assertEquals(Color.GREEN, saved.getPixel(50, 5));
    }

    @Test
    public void cropDoneCutsTheImageAndCancelLeavesIt() {
        click(R.id.btnCrop);
        CropImageView crop = editor.findViewById(R.id.ivCrop);
        assertEquals(View.VISIBLE, crop.getVisibility());
        assertEquals("Crop", String.valueOf(editor.getActionBar().getTitle()));
        menu(R.id.action_cancel);
        assertEquals(View.GONE, crop.getVisibility());
        // Cancel leaves the 200-wide image as it was.
        assertEquals(200, editor.bitmap.getWidth());

        click(R.id.btnCrop);
        editor.onBackPressed();
        assertEquals(View.GONE, crop.getVisibility());

        cropWholeImage();
        assertEquals(300, editor.bitmap.getHeight());

        click(R.id.btnCrop);
        // the whole-image rectangle's bottom right corner pulled up and left
        Host.stroke(crop, crop.getWidth(), crop.getHeight(), 120, 180);
        menu(R.id.action_done);
        assertEquals(View.GONE, crop.getVisibility());
        assertEquals(120, editor.bitmap.getWidth());
        assertEquals(180, editor.bitmap.getHeight());
        assertEquals(Color.RED, editor.bitmap.getPixel(0, 0));
        // The 120x180 crop keeps the whole 100x150 green quarter, less the red pixel at (0, 0).
        assertEquals(100 * 150 - 1, Host.count(editor.bitmap, Color.GREEN));
        assertTrue(editor.cropApplied);
        menu(R.id.action_save);
        assertEquals(180, BitmapFactory.decodeFile(file.getPath()).getHeight());
    }

    @Test
    public void aLineDrawnAfterAWholeImageCropIsSaved() {
        cropWholeImage();
        Host.stroke(editor.findViewById(R.id.ivDrawing), 20, 200, 60, 200, 100, 200, 140, 200);
        menu(R.id.action_save);
        // The drawing layer still lines up with the image after a crop that changed nothing.
        assertEquals(editor.getColor(R.color.pen_1), BitmapFactory.decodeFile(file.getPath()).getPixel(80, 200));
    }

    @Test
    public void rotateTurnsTheImageBothWays() {
        click(R.id.btnRotateRight);
        assertEquals(300, editor.bitmap.getWidth());
        // A right turn moves the top-left red pixel to the top-right corner of the 300x200 result.
        assertEquals(Color.RED, editor.bitmap.getPixel(299, 0));
        click(R.id.btnRotateLeft);
        click(R.id.btnRotateLeft);
        // The net result is one left turn, which moves the red pixel to the bottom-left corner.
        assertEquals(Color.RED, editor.bitmap.getPixel(0, 199));
        assertTrue(editor.rotated);
    }

    @Test
    public void saveWritesImageAndThumbnailAndCloses() {
        click(R.id.btnRotateRight);
        // a line drawn on the turned image, across its top right
        Host.stroke(editor.findViewById(R.id.ivDrawing), 200, 40, 240, 40, 280, 40);
        menu(R.id.action_save);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(editor.getColor(R.color.pen_1), saved.getPixel(240, 40));
        // After the right turn, the green quarter lies in the top-right region, so (240, 40) shows
        // the line and (240, 160) stays blue.
        assertEquals(Color.BLUE, saved.getPixel(240, 160));
        Bitmap small = BitmapFactory.decodeFile(thumb.getPath());
        assertTrue(small.getWidth() <= 300 && small.getHeight() <= 300);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertTrue(host.broadcasts.contains("file_saved"));
        assertTrue(editor.isFinishing());

        // with the thumbnails' folder gone, a new shot can't be saved whole, so the editor stays
        File fresh = new File(host.save, "single_200.png");
        // A new shot is read from here, not from its file.
        ServiceButtons.lastScreenshot = shot();
        open(new Intent().putExtra("filepath", fresh.getPath()).putExtra("thumbpath", new File(host.thumbs, "single_200.png").getPath()));
        Host.delete(host.thumbs);
        menu(R.id.action_save);
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(fresh.getPath()));
        // The failed save leaves no media scan, and the editor stays open.
        assertFalse(editor.isFinishing());
    }

    private Intent shared() {
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        return send;
    }

    @Test
    public void shareSendsTheFileAndSavesANewShotFirst() {
        menu(R.id.action_share);
        assertEquals(Uri.fromFile(file), shared().getParcelableExtra(Intent.EXTRA_STREAM));

        File fresh = new File(host.save, "single_200.png");
        ServiceButtons.lastScreenshot = shot();
        open(new Intent().putExtra("filepath", fresh.getPath()).putExtra("thumbpath", new File(host.thumbs, "single_200.png").getPath()));
        menu(R.id.action_share);
        assertEquals(Uri.fromFile(fresh), shared().getParcelableExtra(Intent.EXTRA_STREAM));
        // A new shot is written to its file before it is shared, and the editor stays open.
        assertEquals(200, BitmapFactory.decodeFile(fresh.getPath()).getWidth());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void deleteRemovesFileAndThumbnailAfterConfirm() {
        menu(R.id.action_delete);
        // The negative button keeps both the image and its thumbnail.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file.exists() && thumb.exists());
        assertFalse(editor.isFinishing());

        menu(R.id.action_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists() || thumb.exists());
        assertTrue(host.broadcasts.contains("file_saved"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backAsksToDiscardChangesOrANewShot() {
        editor.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(editor.isFinishing());
        controller.destroy();
        idle();
        // Unchanged and closed, the editor broadcasts only edit_finished and no file_saved.
        assertEquals(List.of("edit_finished"), host.broadcasts);

        open(new Intent().putExtra("extra_item_click_file", file.getPath()).putExtra("extra_item_click_thumb", thumb.getPath()));
        click(R.id.btnRotateLeft);
        // turning the device keeps the editor, and its edits
        Configuration turned = new Configuration(editor.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is recreated; it must still know about the rotation, or back would close
        // without asking.
        controller.configurationChange(turned);
        editor = controller.get();
        editor.onBackPressed();
        assertEquals("Discard your changes?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // Discarding leaves the file at its original 200 width.
        assertEquals(200, BitmapFactory.decodeFile(file.getPath()).getWidth());

        ServiceButtons.lastScreenshot = shot();
        // A new shot with no thumbpath; back asks about the shot rather than about the changes.
        open(new Intent().putExtra("filepath", new File(host.save, "single_200.png").getPath()));
        editor.onBackPressed();
        assertEquals("Discard this screenshot?", dialogMessage());
    }
}
