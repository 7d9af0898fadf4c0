/*
 * A short-lived service that plays the shutter sound, unless the preference turns it off, and
 * stops itself 800 ms after creation. onStartCommand, which runs after onCreate, stores the crop
 * bounds. onDestroy then releases the player and broadcasts "shutter_done" with those bounds
 * locally. The bounds therefore reach the listener only once the delay has passed.
 */
package com.obbelix.app.screenshots;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Shutter of a crop shot: plays the sound when enabled, stops itself shortly after, and then
 * hands the crop bounds ("points") on with "shutter_done".
 */
public class CropShutter extends Service {

    private MediaPlayer shutterPlayer;
    private int[] points;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("play_shutter_sound", true)) {
            shutterPlayer = MediaPlayer.create(this, R.raw.shutter1);
            shutterPlayer.start();
        }
        // The Handler binds to the main looper, since onCreate runs there; stopping then leads to
        // onDestroy, which sends the result.
        new Handler().postDelayed(new StopCropShutterRunnable(this), 800);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the service is stopped before a start intent arrives, this stays null and the
        // broadcast carries null.
        points = intent.getIntArrayExtra("points");
        // not restarted by the system after it is killed, which would come with no intent
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (shutterPlayer != null)
            shutterPlayer.release();
        Intent i = new Intent("shutter_done");
        i.putExtra("points", points);
        // Sent only inside the app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        super.onDestroy();
    }
}
