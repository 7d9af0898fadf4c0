package com.obbelix.app.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

    private Host host;
    private ServiceButtons buttons;

    @Before
    public void setUp() {
        host = new Host().listen("file_saved", "files_saved");
        buttons = host.start(ServiceButtons.class).get();
        host.run(Duration.ofMillis(700));
    }

    private void touch(int action, int x, int y) {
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
        Host.screen(Host.marked(320, 470, 0, 0));
        tap(30, 30);
        assertEquals(View.GONE, buttons.buttonContainer.getVisibility());
        assertEquals(View.VISIBLE, buttons.flashView.getVisibility());
        untilButtonsShow();
        File[] shots = Host.SAVE.listFiles((dir, name) -> name.startsWith("single_"));
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(320, shot.getWidth());
        assertEquals(Color.RED, shot.getPixel(0, 0));
        Bitmap thumb = BitmapFactory.decodeFile(new File(Host.THUMBS, shots[0].getName()).getPath());
        assertTrue(thumb.getWidth() <= 300 && thumb.getHeight() <= 300);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));
        assertTrue(host.broadcasts.contains("file_saved"));
    }
}
