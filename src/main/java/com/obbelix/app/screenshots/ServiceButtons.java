/*
 * Runs a service that places a floating button overlay and a 1-by-1 red view pinned to the
 * top-left corner, the same color orientBitmap looks for in a capture's corners. onCreate
 * registers one receiver for several local broadcast actions, reads saved settings, creates the
 * save and thumbnail folders, and adds both windows; a delayed runnable finishes the button setup.
 * Captured bitmaps are rotated by finding a red corner pixel, optionally cropped, and stored in
 * the static lastScreenshot. Multi-shot runs use a Timer whose task gets a Handler, and the static
 * thumbSlots array is shared with MultiThumbUpdater.
 */
package com.obbelix.app.screenshots;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceButtons extends Service {

	WindowManager windowManager;

	WindowManager.LayoutParams buttonsParams;
	ScreenshotTask screenCapture;
	RootScreenGrabber grabber;
	SharedPreferences prefs;
	private final int modeNone = 0, modeSingle = 1, modeMulti = 2, modeEdit = 3;

	/**
	 * Codes that sampleColorAt returns for each button color; -1 means no match.
	 */
	private final int yellowType = 1, redType = 2, greenType = 3,
			blueType = 4, magentaType = 0;

    View buttonsView;
    View flashView;
    ImageView shotTypeIcon;
    private WindowManager.LayoutParams flashParams;
    RelativeLayout buttonContainer;

	String savePath;
	String thumbsPath;

	/**
	 * Static, so its value is shared across instances and read through getLastScreenshot.
	 */
	static Bitmap lastScreenshot;

	// multi-shots timer
	Timer multiTimer;
    private TimerTask multiTask;
	int multiIndex;
	// number of shots in the current run: 1 for a single or crop shot, multi_count for a multi shot
	int tick;
	int shotIndex;
	int thumbIndex;
	int shotMode;
	/**
	 * Static and sized from multi_count in onCreate; MultiThumbUpdater passes it to its thumbnail
	 * task.
	 */
	public static ScreenshotTask[] thumbSlots;

	int lastTouchX = 0, lastTouchY = 0, downX = 0, downY = 0;
	boolean dragging = false;

	/**
	 * Compares the red, green and blue channels separately and ignores alpha; tolerance 0 demands
	 * exact equality. Example: with tolerance 25, 0xFFE6FF00 matches yellow because red 230 is off
	 * by 25, green is 255 and blue is 0.
	 */
	private static boolean colorsMatch(int c1, int c2, int tolerance) {
		if (Math.abs(Color.red(c1) - Color.red(c2)) <= tolerance
				&& Math.abs(Color.green(c1) - Color.green(c2)) <= tolerance
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) <= tolerance)
			return true;
		return false;
	}

	private BroadcastReceiver receiver = new ServiceButtonsReceiver(this);

	View.OnTouchListener touchListener = new ButtonsTouchListener(this);

	/**
	 * Copies the drawing cache of the ImageView with id imageView and classifies the pixel at (x,
	 * y) in that view's coordinates. Colors are tested in the order yellow, red, green, blue,
	 * magenta, and the first match wins. Points outside the image and colors with no match give
	 * -1.
	 */
	int sampleColorAt(int imageView, float x, float y) {
		ImageView thumb = buttonsView.findViewById(imageView);
		thumb.setDrawingCacheEnabled(true);
		// create a bitmap for it
		Bitmap thumbImage = Bitmap.createBitmap(thumb.getDrawingCache());
		if (thumbImage == null)
			return -1;
		thumb.setDrawingCacheEnabled(false);

		if (((int) y >= thumbImage.getHeight())
				|| ((int) x >= thumbImage.getWidth()) || (int) x < 0
				|| (int) y < 0)
			return -1;

		int pixel = thumbImage.getPixel((int) x, (int) y);

		if (colorsMatch(Color.YELLOW, pixel, 25))
			return yellowType;
		if (colorsMatch(Color.RED, pixel, 25))
			return redType;
		if (colorsMatch(Color.GREEN, pixel, 25))
			return greenType;
		if (colorsMatch(Color.BLUE, pixel, 25))
			return blueType;
		if (colorsMatch(Color.MAGENTA, pixel, 25))
			return magentaType;
		return -1;
	}

	public ServiceButtons() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Utilities
	static Bitmap scaleToFit(Bitmap source, int newWidth, int newHeight) {
		// Fits source inside the box while keeping its aspect ratio: a 1000x500 source in 300x300
		// becomes 300x150. Non-positive sizes return the source itself.
		if (newHeight > 0 && newWidth > 0) {
			float ratio = (float) source.getWidth() / (float) source.getHeight();
			float newRatio = (float) newWidth / (float) newHeight;
			if (newRatio > ratio)
				newWidth = (int) (ratio * newHeight);
			else
				newHeight = (int) (newWidth / ratio);
			source = Bitmap.createScaledBitmap(source, newWidth, newHeight,
					true);
		}
		return source;
	}

	// Screenshot capture utilities
	void openEditor(String imagePath, String thumbPath,
			int[] cropScreen) {
		// check if screen is to be cropped
		cropScreenshot(screenCapture.getBitmap(), cropScreen);
		// notify screenshot editor
		Intent i = new Intent(this, ActivityEdit.class);
		// activity params
		i.putExtra("filepath", imagePath);
		// cropScreenshot has already stored the prepared image in lastScreenshot; only the two
		// paths travel in the intent.
		i.putExtra("thumbpath", thumbPath);
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public static Bitmap getLastScreenshot() {
		return lastScreenshot;
	}

	/**
	 * A correctly oriented capture has exact red in its top-left pixel. Otherwise the first red
	 * corner sets the rotation: top-right gives -90, bottom-right gives -180, bottom-left gives
	 * -270. If no corner is red, the loop still ends at -270. A failed capture gives null, and
	 * null is returned.
	 */
	public static Bitmap orientBitmap(Bitmap source) {
		if (source == null)
			return null;
		int orientation = 0;

		int[] corners = new int[4];

		boolean inverted = false;
		// state 1: top left corner of the screen contains red color
		corners[0] = source.getPixel(0, 0);
		if (colorsMatch(Color.RED, corners[0], 0)) {
			// if the top left corner is red, everything is fine
		} else {
			// state 2: check phone upside down or landscapes
			// check the other corners, so we know how to inverse
			corners[3] = source.getPixel(0, source.getHeight() - 1);
			corners[1] = source.getPixel(source.getWidth() - 1, 0);
			corners[2] = source.getPixel(source.getWidth() - 1,
					source.getHeight() - 1);

			// corners run clockwise from the top-left, so each extra -90 degrees checks the next
			// corner; a red top-right corner moves to the top-left after -90.
			int turns = 1;
			while (turns <= 3 && !inverted) {
				orientation = orientation - 90;
				if (colorsMatch(Color.RED, corners[turns], 0))
					inverted = true;
				else
					turns++;
			}
		}
		// apply the new orientation
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			Bitmap tmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
			// The source is recycled, so callers must stop using their own reference to it.
			source.recycle();
			source = tmp;
		}
		return source;
	}

	/**
	 * cropScreen is {x, y, width, height} in oriented coordinates. The result lands in the static
	 * lastScreenshot, and null keeps the whole image. A failed capture leaves lastScreenshot null.
	 */
	final void cropScreenshot(Bitmap src, int[] cropScreen) {
		// orientBitmap may recycle the captured bitmap and return a rotated copy, so only the
		// returned reference is used afterwards.
		src = orientBitmap(src);
		if (cropScreen != null && src != null) {
			// The crop rectangle must lie inside the oriented bitmap, or createBitmap throws.
			lastScreenshot = Bitmap.createBitmap(src, cropScreen[0],
					cropScreen[1], cropScreen[2], cropScreen[3], null, true);
			src.recycle();
		} else {
			lastScreenshot = src;
		}
	}

	@Override
	public void onCreate() {
        // One receiver is registered under seven action filters; the single unregisterReceiver
        // call in onDestroy removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("crop_canceled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("shutter_done"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("edit_finished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("screencap_finish"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("finish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("multi_count_changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("files_saved"));
		// get settings
		prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		grabber = new RootScreenGrabber(this);
		screenCapture = new ScreenshotTask(this, grabber);
		// One slot per configured multi-shot count, 3 by default.
		thumbSlots = new ScreenshotTask[prefs.getInt("multi_count", 3)];
		// get save and thumbnails directories
		savePath = prefs.getString("save_path", Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + getResources().getString(R.string.app_name));
		thumbsPath = prefs.getString("save_path", Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ getResources().getString(R.string.app_name)) + "/.thumbs";
		// if they don't exist, create them
		File screenshots = new File(savePath);
		// The save folder is created first because mkdir makes only one level and the thumbs
		// folder lies inside it.
		if (!screenshots.exists())
			screenshots.mkdir();
		File thumbs = new File(thumbsPath);
		if (!thumbs.exists())
			thumbs.mkdir();
		buttonsView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.floating_buttons, null);

		flashView = new View(this);

		// colors
		flashView.setBackgroundColor(Color.RED);

		int buttonSize = getResources().getInteger(R.integer.menu_size);

		// The button window opens at the saved float_menu_x and float_menu_y, which onDestroy
		// writes back.
		buttonsParams = new WindowManager.LayoutParams(buttonSize, buttonSize,
				prefs.getInt("float_menu_x", 0),
				prefs.getInt("float_menu_y", 0),
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);

		// A 1-by-1 window that the gravity below pins to the top-left corner.
		flashParams = new WindowManager.LayoutParams(1, 1, 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);

		flashParams.gravity = Gravity.TOP | Gravity.LEFT;

		windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));

		windowManager.addView(buttonsView, buttonsParams);

		windowManager.addView(flashView, flashParams);

		flashView.setVisibility(View.INVISIBLE);

        buttonContainer = buttonsView.findViewById(R.id.rlContainer);

        shotTypeIcon = buttonsView.findViewById(R.id.ivShotType);

        ((AnimationDrawable)shotTypeIcon.getBackground()).start();

		// The rest of the button setup runs 600 ms later through ButtonsSetupRunnable.
		new Handler().postDelayed(new ButtonsSetupRunnable(this), 600);

		super.onCreate();

	}

	/**
	 * Resets multiIndex, then runs ShotTimerTask at once and every multi_interval ms (3000 by
	 * default). The Handler is created on the calling thread, which gives the timer thread a way
	 * to post work back to that thread's looper.
	 */
	final void startMultiTimer() {
		multiIndex = 0;
		final Handler h = new Handler();
        multiTimer = new Timer();
        multiTask = new ShotTimerTask(this, h);
        multiTimer.schedule(multiTask, 0, prefs.getInt("multi_interval", 3000));
	}

	@Override
	public void onDestroy() {
		// Saves the overlay position so the next onCreate restores it; commit writes
		// synchronously.
		prefs.edit().putInt("float_menu_x", buttonsParams.x).commit();
		prefs.edit().putInt("float_menu_y", buttonsParams.y).commit();
		windowManager.removeView(buttonsView);
		windowManager.removeView(flashView);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(receiver);
		super.onDestroy();
	}
}
