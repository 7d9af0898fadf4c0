/*
 * Covers the screen with a shot overlay that shows a shot number, plays a shutter sound if the
 * setting allows it, and posts StopShutterRunnable to run 800 ms later. onStartCommand sets the
 * number from the "shot_num" extra. onDestroy removes the overlay, releases the player and
 * broadcasts "shutter_done" with a position derived from that number.
 */
package com.obbelix.app.screenshots;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Shutter extends Service {
	
	private WindowManager windowManager;
	private View shotView;
	private WindowManager.LayoutParams shotParams;
	private MediaPlayer shutterPlayer;
	private TextView shotNumberText;
	private SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get settings
		prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// setup a full screen overlay
		shotView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.shot, null);
		shotNumberText = shotView.findViewById(R.id.tvShot);
		shotParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);

		windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		windowManager.addView(shotView, shotParams);
		//check if we need to play shutter sound
		if (prefs.getBoolean("play_shutter_sound", true)) {
			shutterPlayer = MediaPlayer.create(this, R.raw.shutter1);
			shutterPlayer.start();
		}
		
		new Handler().postDelayed(new StopShutterRunnable(this), 800);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its extras are used without checks, so every start must carry a non-null
		// intent with a shot_num string.
		Bundle extras = intent.getExtras();
		String shotNumber = extras.getString("shot_num");
		shotNumberText.setText(shotNumber);
		// not restarted by the system after it is killed, which would come with no intent
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (windowManager != null && shotView != null)
			windowManager.removeView(shotView);
		// The player is stopped, reset and released so its native resources are freed.
		if (shutterPlayer != null) {
			if (shutterPlayer.isPlaying())
				shutterPlayer.stop();
			shutterPlayer.reset();
			shutterPlayer.release();
			shutterPlayer = null;
		}
		Intent i = new Intent("shutter_done");
		// An empty label sends 0. Otherwise the label is mapped to |multi_count - label + 1|: with
		// multi_count 3, label 3 gives 1 and label 1 gives 3. A label that is not a number makes
		// parseInt throw.
		i.putExtra("shot_num", shotNumberText.getText().equals("") ? 0 : 
			Math.abs(prefs.getInt("multi_count", 3) - 
					Integer.parseInt(shotNumberText.getText().toString()) + 1));
		LocalBroadcastManager.getInstance(getApplicationContext())
					.sendBroadcast(i);
		super.onDestroy();
	}
}
