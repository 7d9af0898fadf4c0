package com.obbelix.app.screenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Helper class to capture the entire screen by running the screencap command through su
 */
public class RootScreenGrabber {

    Context context;
    final private String timestampFormat = "MMDDhhmm";
    /**
     * The su process started by the constructor; captureScreen starts its own separate su process.
     */
    private Process rootProcess;


    /**
     * Constructor to store a reference to the context and request root access
     *
     * @param c the context
     */
    public RootScreenGrabber(Context c) {
        this.context = c;
        try {
            // Root is requested once at construction; if exec throws, the error dialog later
            // broadcasts "finish".
            rootProcess = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(context.getString(R.string.no_root_title),
                    context.getString(R.string.no_root_mssg), "finish");
        }
    }

    /**
     * Runs the shell command and returns the stream output converted to a bitmap.
     *
     * @return a bitmap representing the capture device's screen
     */
    public Bitmap captureScreen() {

        Process p;
        Bitmap img = null;
        try {
            // Each capture spawns a fresh su shell instead of reusing rootProcess.
            p = Runtime.getRuntime().exec("su");

            OutputStreamWriter os = new OutputStreamWriter(p.getOutputStream());

            // screencap -p writes a PNG to stdout, which is decoded straight from the process
            // input stream.
            os.write("/system/bin/screencap -p\n");
            os.flush();

            // Returns null if the output cannot be decoded as an image.
            img = BitmapFactory.decodeStream(p.getInputStream());

            // exit is sent only after decoding, so the shell stays open while screencap output is
            // read.
            os.write("exit\n");
            os.flush();
            os.close();
            p.destroy();

        } catch (IOException e) {
            e.printStackTrace();
            // the capture runs on a background thread, so the dialog is shown from the main one
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(context.getString(R.string.check_root_title),
                            context.getString(R.string.check_root_mssg), "finish");
                }
            });
        } finally {
            // any other failure is swallowed and whatever was captured is returned
            return img;
        }
    }

    /**
     * Shows a non-cancelable error dialog that broadcasts the given action when confirmed
     *
     * @param title   The title for the dialog
     * @param message the message
     * @param action  the action to broadcast
     */
    public void showErrorDialog(String title, String message, final String action) {
        // The dialog is non-cancelable, so its only way out is the positive button, which
        // broadcasts the action.
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(context);
        messageDialog.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.no_root_ok), new RootErrorClickListener(this, action));
        AlertDialog dialog = messageDialog.create();
        // a service has no window of its own, so its dialog is shown above the screen like the buttons
        if (!(context instanceof Activity))
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.show();
    }

}
