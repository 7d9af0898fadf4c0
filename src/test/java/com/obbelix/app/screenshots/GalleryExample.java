/*
 * Launches the gallery activity under Robolectric with a launcher intent and prints the file name
 * of each grid entry. First it makes the thumbnails folder under external storage. When the thumbs
 * system property names a folder, it copies that folder's files in flat, so the gallery finds them
 * on start.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host, as the launcher would, on the thumbnails folder
 * (filled from -Dthumbs=FOLDER when given), and prints what the gallery shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {

    @Test
    public void run() throws IOException {
        File thumbs = new File(Environment.getExternalStorageDirectory(), "Screenshots/.thumbs");
        thumbs.mkdirs();
        String from = System.getProperty("thumbs");
        if (from != null) {
            for (File file : new File(from).listFiles()) {
                // Files.copy is called without options, so it throws if a file of that name is
                // already in the thumbnails folder.
                Files.copy(file.toPath(), new File(thumbs, file.getName()).toPath());
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityLauncher gallery = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        FileGridAdapter grid = (FileGridAdapter) ((GridView) gallery.findViewById(R.id.gvScreenshots)).getAdapter();
        // A grid without an adapter is read as an empty gallery, so the listing loop below is
        // skipped.
        if (grid == null) {
            System.out.println("No shots yet: a tap on the empty view starts the floating buttons.");
            return;
        }
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println(new File(grid.getFilePath(i)).getName());
        }
    }
}
