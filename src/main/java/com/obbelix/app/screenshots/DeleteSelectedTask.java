package com.obbelix.app.screenshots;

import android.os.AsyncTask;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Deletes the selected grid items off the UI thread, then reloads the current folder.
 */
class DeleteSelectedTask extends AsyncTask<Void, Integer, Void> {

    final ActivityLauncher activity;

    DeleteSelectedTask(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    /**
     * Directories are emptied before the final delete, because File.delete() fails on a non-empty
     * directory. Results of the child deletes are ignored.
     */
    private boolean deleteRecursive(File currentFile) {

        if (currentFile.exists()) {

            File[] files = currentFile.listFiles();

            if (files != null) {

                for (int prop = 0; prop < files.length; prop++) {

                    if (files[prop].isDirectory()) deleteRecursive(files[prop]);
                    else files[prop].delete();
                }
            }

            else return true;
        }

        return currentFile.delete();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // progress counts only deleted items, so the text reports how many were deleted, not a
        // position.
        for (int dataItem = 0, progress = 1; dataItem < activity.adapter.getCount(); dataItem++) {

            // if current item is selected, delete from file system
            // a deleted item may remain in the currently displayed grid of items until we refresh the directory

            if (activity.selectionPrefs.getBoolean("is_selected_" + dataItem, false)) {

                // This path is the full file ("/.thumbs/" removed, ".jpeg" made ".png") while the
                // one below is the thumbnail, so both copies get deleted.
                String fullPath = activity.adapter.getFullFilePath(dataItem);
                String thumbPath = activity.adapter.getFilePath(dataItem);

                File fullToDelete = new File(fullPath);
                File thumbToDelete = new File(thumbPath);

                if (thumbToDelete.isDirectory()) deleteRecursive(thumbToDelete);
                else thumbToDelete.delete();

                if (fullToDelete.isDirectory()) deleteRecursive(fullToDelete);
                else fullToDelete.delete();

                publishProgress(progress); // update progress status
                progress++;
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        activity.deleteProgressText.setText(progress[0] + " files deleted");
    }

    @Override
    protected void onPostExecute(Void result) {

        activity.deleteProgressLayout.setVisibility(LinearLayout.GONE);
        // Selection mode ends before the reload so the new grid is drawn without checkboxes.
        activity.setSelectionMode(false);
        activity.showFiles(new File(activity.currentPath));
    }
}
