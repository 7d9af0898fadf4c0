package com.obbelix.app.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private File save, thumbs;

    @Before
    public void setUp() {
        save = new File(Environment.getExternalStorageDirectory(), "Screenshots");
        thumbs = new File(save, ".thumbs");
        thumbs.mkdirs();
    }

    static void image(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ActivityLauncher launch() {
        return Robolectric.buildActivity(ActivityLauncher.class).setup().get();
    }

    private static GridView grid(ActivityLauncher gallery) {
        return gallery.findViewById(R.id.gvScreenshots);
    }

    @Test
    public void openListsThumbnailsByNameAndEmptyFolderStartsButtons() throws IOException {
        image(new File(thumbs, "single_200.png"));
        image(new File(thumbs, "single_100.png"));
        image(new File(thumbs, "multi_150/1.jpeg"));
        ActivityLauncher gallery = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FileGridAdapter adapter = (FileGridAdapter) grid(gallery).getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getFilePath(0).endsWith("multi_150"));
        assertTrue(adapter.getFilePath(1).endsWith("single_100.png"));
        assertTrue(adapter.getFilePath(2).endsWith("single_200.png"));

        for (File f : thumbs.listFiles()) GalleryTest.deleteTree(f);
        gallery = launch();
        View empty = gallery.findViewById(R.id.ivNoShots);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(ServiceButtons.class.getName(),
                shadowOf(gallery).getNextStartedService().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
