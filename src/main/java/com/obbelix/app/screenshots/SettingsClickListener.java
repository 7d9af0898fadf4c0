/*
 * Handles taps on the settings screen by view id. Row taps toggle the matching checkbox in
 * optionCheckBoxes, which then fires that checkbox's checked-change handling. The count and
 * interval buttons step the numbers shown in the text fields and write them to appPrefs. The
 * remaining rows open an email composer or store listings, and a toast appears when no app can
 * handle the intent.
 */
package com.obbelix.app.screenshots;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

class SettingsClickListener implements View.OnClickListener {

    final ActivityLauncher activity;

    SettingsClickListener(ActivityLauncher launcher) {

        this.activity = launcher;
    }

    @Override
    public void onClick(View view) {

        int currentCount, currentInterval;

        switch (view.getId()) {

            // Checkbox indexes follow this switch: 0 is edit before save, 1 is sound, 2 is multi
            // mode and 3 is promo.
            case R.id.rlEditBeforeSave:

                activity.optionCheckBoxes[0].toggle();
                break;

            case R.id.rlPlaySound:

                activity.optionCheckBoxes[1].toggle();
                break;

            case R.id.rlMultiMode:

                activity.optionCheckBoxes[2].toggle();
                break;

            case R.id.btnLessCount:

                // The displayed text is the source of the current value, so it must hold a plain
                // integer or parseInt throws.
                currentCount = Integer.parseInt(activity.countText.getText().toString());

                // The count stays within 2 to 5. A shown 3 becomes 2 here, while a shown 2 changes
                // nothing and sends no broadcast.
                if (currentCount > 2) {

                    activity.countText.setText(String.valueOf(currentCount - 1));
                    activity.appPrefs.edit().putInt("multi_count", (currentCount - 1)).commit();
                    // The local broadcast tells listeners in the same process that the count
                    // changed.
                    LocalBroadcastManager.getInstance(activity)
                            .sendBroadcast(new Intent("multi_count_changed"));
                }

                break;

            case R.id.btnMoreCount:

                currentCount = Integer.parseInt(activity.countText.getText().toString());

                if (currentCount < 5) {

                    activity.countText.setText(String.valueOf(currentCount + 1));
                    activity.appPrefs.edit().putInt("multi_count", (currentCount + 1)).commit();
                    LocalBroadcastManager.getInstance(activity)
                            .sendBroadcast(new Intent("multi_count_changed"));
                }

                break;

            case R.id.btnLessInterval:

                currentInterval = Integer.parseInt(activity.intervalText.getText().toString());

                // The interval stays within 3 to 5 seconds and is stored in milliseconds, so a
                // shown 4 becomes 3 and stores 3000.
                if (currentInterval > 3) {

                    activity.intervalText.setText(String.valueOf(currentInterval - 1));
                    activity.appPrefs.edit().putInt("multi_interval", (currentInterval*1000 - 1000))
                            .commit();
                }

                break;

            case R.id.btnMoreInterval:

                currentInterval = Integer.parseInt(activity.intervalText.getText().toString());

                // Unlike count changes, interval changes send no broadcast, and a shown 5 here
                // changes nothing.
                if (currentInterval < 5) {

                    activity.intervalText.setText(String.valueOf(currentInterval + 1));
                    activity.appPrefs.edit().putInt("multi_interval", (currentInterval*1000 + 1000))
                            .commit();
                }

                break;

            case R.id.rlPromo:

                activity.optionCheckBoxes[3].toggle();
                break;

            case R.id.rlContact:

                // ACTION_SENDTO with a mailto URI is meant for email apps, and the subject is the
                // app name followed by " - contact".
                Intent emailIt = new Intent(Intent.ACTION_SENDTO);
                emailIt.setData(Uri.parse("mailto:contact@example.com"));

                emailIt.putExtra(
                        Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - contact");

                try {

                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the intent. Catching it shows a toast instead of crashing.
                    activity.startActivity(emailIt);

                } catch (ActivityNotFoundException err) {

                    err.printStackTrace();
                    Toast.makeText(activity, "No application found to open this link.", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.llSticky:

                // The market scheme opens a store listing, and without a store app the same toast
                // is shown.
                Intent stickyIt = new Intent(Intent.ACTION_VIEW);
                stickyIt.setData(Uri.parse(
                        "market://details?id=com.example.stickynotes"));

                try {

                    activity.startActivity(stickyIt);

                } catch (ActivityNotFoundException err) {

                    err.printStackTrace();
                    Toast.makeText(activity, "No application found to open this link.", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.llScribe:

                Intent scribeIt = new Intent(Intent.ACTION_VIEW);
                scribeIt.setData(Uri.parse("market://details?id=com.example.scribe"));

                try {

                    activity.startActivity(scribeIt);

                } catch (ActivityNotFoundException err) {

                    err.printStackTrace();
                    Toast.makeText(activity, "No application found to open this link.", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }
}
