/*
 * Supplies the storage folders and the helpers the tests share: a per-test reset of the local
 * broadcast manager, a recorder of local broadcasts, bitmap and file helpers, touch strokes, and a
 * clock that drives the main looper and the services. run advances time in 100 ms steps. After
 * each step it starts every service the app requested, reusing the controller of a running one,
 * and destroys those that stopped themselves. start registers a service in the same map, so later
 * requests reach that instance.
 */
package com.obbelix.app.screenshots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the device's part for the tests: the screen that the su stand-in captures, the media
 * info that lets the shutter sound play, and the system starting the services that the app asks
 * for and destroying those that stop themselves.
 */
class Host {

    final File save = new File(Environment.getExternalStorageDirectory(), "Screenshots");
    /**
     * Thumbnails live in this hidden folder inside save, in the same subfolder layout as the full
     * files.
     */
    final File thumbs = new File(save, ".thumbs");

    /**
     * Keyed by service class name; a service stays here until it stops itself, so repeated start
     * requests reach the same instance.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Every service intent that run() has delivered, in order, including repeats to services
     * already running.
     */
    final List<Intent> started = new ArrayList<>();

    Host() {
        // LocalBroadcastManager is no Android class, so Robolectric keeps its instance, and the
        // receivers of earlier tests, from one test to the next: a new test starts with a new one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Also creates save, its parent.
        thumbs.mkdirs();
        // Every media source reports a duration of 100 ms and no preparation delay, so the player
        // can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // AsyncTask background work runs on the calling thread when the task is executed, instead
        // of on a thread pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Records the local broadcasts of these actions. */
    Host listen(String... actions) {
        for (String action : actions) {
            // Registered on the application's manager, which is the instance the constructor just
            // reset.
            LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
        // Returns this, so a new Host can be built and set listening in one expression.
        return this;
    }

    /** A w x h image, blue but for the given pixel, which is red. */
    static Bitmap marked(int w, int h, int redX, int redY) {
        // ARGB_8888 keeps the exact colours, so count can compare pixels with ==.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.setPixel(redX, redY, Color.RED);
        return bitmap;
    }

    /** A touch that goes down at the first point, moves through the others and lifts at the last. */
    static void stroke(View view, int... points) {
        // Points are flat x,y pairs: stroke(v, 0, 0, 5, 5, 10, 10) goes down at (0,0), moves to
        // (5,5) and (10,10), and lifts at (10,10). At least one pair is needed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
    }

    /** How many of the bitmap's pixels are exactly this colour. */
    static int count(Bitmap bitmap, int color) {
        int found = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == color) found++;
        return found;
    }

    static void write(Bitmap bitmap, File file) throws IOException {
        // Parent folders are made first, so nested names such as multi_200/1.png can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are always PNG whatever the extension, so the .jpeg thumbnails in the
            // tests hold PNG data.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first because File.delete does not remove a folder that still has entries;
        // for a plain file listFiles gives null and the recursion stops.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** The screen that the next capture returns. */
    static void screen(Bitmap bitmap) throws IOException {
        // The target file is named by the SCREENCAP_IMAGE environment variable and is overwritten
        // on each call.
        write(bitmap, new File(System.getenv("SCREENCAP_IMAGE")));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> start(Class<T> type) {
        // The service is created and started once, then registered so that run() sends later start
        // requests to this instance instead of building another.
        ServiceController<T> controller = Robolectric.buildService(type).create().startCommand(0, 0);
        running.put(type.getName(), controller);
        return controller;
    }

    /** Runs the app for a while: its clock, its timers and the services it starts and stops. */
    void run(Duration time) {
        // A call covers the time in 100 ms steps, rounded up: 250 ms runs three steps, which is
        // 300 ms of looper time.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // The loop drains every start request queued during the step, including ones queued by
            // services started within this same loop.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                started.add(next);
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    try {
                        // A service that is not yet running is built with its first intent and
                        // created before it gets the start command.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    running.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, 0);
            }
            // Services that stopped themselves are destroyed and dropped, so their next start
            // builds a new instance.
            running.values().removeIf(controller -> {
                if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
                controller.destroy();
                return true;
            });
        }
    }

    /** Runs the app until the condition holds, for a thousand steps at most. */
    void until(BooleanSupplier condition) {
        // The condition is checked before each step, so nothing runs if it already holds; after
        // 1000 steps, about 100 s of looper time, the method returns without failing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) run(Duration.ofMillis(100));
    }
}
