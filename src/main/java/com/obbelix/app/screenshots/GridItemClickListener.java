/*
 * Handles taps on grid items in ActivityLauncher. Outside selection mode, a non-directory path
 * ending in "g" opens ActivityEdit with both the full-size and thumbnail paths, and anything else
 * is entered as a folder after the activity saves its position. In selection mode, a tap flips the
 * item's "is_selected_<position>" flag in selectionPrefs, keeps shotCount in step, and refreshes
 * the action bar title and the grid.
 */
package com.obbelix.app.screenshots;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class GridItemClickListener implements AdapterView.OnItemClickListener {

    final ActivityLauncher activity;
    /**
     * The array is captured at construction, so positions index into the listing this listener was
     * built for.
     */
    final File[] files;

    GridItemClickListener(ActivityLauncher launcher, File[] directoryList) {

        this.activity = launcher;
        this.files = directoryList;
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View clickedView, int position, long id) {

        if (!activity.selectionMode) {

            String clickedFileThumb = files[position].getAbsolutePath();

            // Files ending in "g" (.jpeg or .png) open the editor. Anything else, a folder whose
            // name ends in "g" too, is treated as a folder and entered.
            if (clickedFileThumb.endsWith("g") && !files[position].isDirectory()) {

                String clickedFile =
                        clickedFileThumb.replace("/.thumbs/", "/").replace(".jpeg", ".png");

                Intent it = new Intent(activity, ActivityEdit.class);
                it.putExtra("extra_item_click_file", clickedFile);
                it.putExtra("extra_item_click_thumb", clickedFileThumb);
                activity.startActivity(it);

            } else {

                // Clears atHome and records the clicked position before showFiles loads the new
                // directory.
                activity.atHome = false;
                activity.listIndex = position;
                activity.saveListIndex();
                activity.showFiles(files[position]);
            }

        } else {

            String currentItemID = "is_selected_" + position;

            if (activity.selectionPrefs.getBoolean(currentItemID, false)) {

                activity.selectionPrefs.edit().putBoolean(currentItemID, false).commit();

                activity.shotCount--;

                // Deselecting the last selected item leaves selection mode instead of showing a
                // count of zero.
                if (activity.shotCount == 0) activity.setSelectionMode(false);
                else {

                    activity.getActionBar().setTitle(activity.shotCount + " "
                            + activity.getString(R.string.selected_count));
                    activity.adapter.notifyDataSetChanged();
                }

            } else {

                activity.selectionPrefs.edit().putBoolean(currentItemID, true).commit();
                activity.adapter.notifyDataSetChanged();

                activity.shotCount++;

                activity.getActionBar().setTitle(activity.shotCount + " "
                        + activity.getString(R.string.selected_count));
            }
        }
    }
}
