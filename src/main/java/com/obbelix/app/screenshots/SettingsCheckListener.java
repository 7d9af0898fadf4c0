/*
 * Reacts to settings checkboxes by the id of the changed button. The edit-before-save and sound
 * boxes store their state as booleans in appPrefs. The multi-mode box shows or hides its settings
 * panel, and the promo box shows or hides the promo layout.
 */
package com.obbelix.app.screenshots;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ActivityLauncher activity;

    SettingsCheckListener(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (compoundButton.getId()) {
            case R.id.cbEditBeforeSave:

                activity.appPrefs.edit().putBoolean("edit_before_save", isChecked).commit();
                break;

            case R.id.cbPlaySound:

                activity.appPrefs.edit().putBoolean("play_shutter_sound", isChecked).commit();
                break;

            case R.id.cbMultiMode:

                if (isChecked) {

                    activity.multiSettingsLayout.setVisibility(LinearLayout.VISIBLE);
                    // The count and interval fields are refilled from preferences each time the
                    // panel opens, and both default to 3 when nothing is stored.
                    activity.countText.setText(String.valueOf(
                            activity.appPrefs.getInt("multi_count", 3)));
                    // The interval is stored in milliseconds and shown in whole seconds, so the
                    // default 3000 displays as 3.
                    activity.intervalText.setText(String.valueOf(
                            (activity.appPrefs.getInt("multi_interval", 3000)/1000)));

                } else activity.multiSettingsLayout.setVisibility(LinearLayout.GONE);

                break;

            case R.id.cbPromo:

                if (isChecked) activity.promoAppsLayout.setVisibility(LinearLayout.VISIBLE);
                else activity.promoAppsLayout.setVisibility(LinearLayout.GONE);

                break;
        }
    }
}
