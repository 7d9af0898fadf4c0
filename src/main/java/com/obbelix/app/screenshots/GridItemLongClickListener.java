/*
 * A long press outside selection mode turns selection mode on, marks the pressed item selected and
 * sets the count to one. Returning true consumes the press in every case.
 */
package com.obbelix.app.screenshots;

import android.view.View;
import android.widget.AdapterView;

class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ActivityLauncher activity;

    GridItemLongClickListener(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position, long id) {

        if (!activity.selectionMode) {

            activity.setSelectionMode(true);
            activity.selectionPrefs.edit().putBoolean("is_selected_" + position, true).commit();
            activity.shotCount = 1;
        }

        return true;
    }
}
