/*
 * Provides a touch-drawing layer over an ImageView. The image the ImageView shows is the
 * background, and finished strokes are painted into a separate off-screen ARGB bitmap that onDraw
 * draws on top. onTouchEvent sends down, move and up events to startStroke, continueStroke and
 * endStroke, which build one shared Path; onDraw shows that path live, and the up event commits it
 * to the bitmap. The pen, marker and eraser Paint objects are rebuilt whenever their color or size
 * changes, and currentPaint points at the selected one. The stroke bitmap's canvas is created in
 * onSizeChanged, so a positive size must be delivered before the first stroke ends.
 */
package com.obbelix.app.screenshots;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawingView extends ImageView {

    //drawing path
    private Path path;
    //bitmap paint
    private Paint bitmapPaint;
    //paint of the selected tool
    private Paint currentPaint;
    //touched points
    private List points = new ArrayList();
    private int penColor, markerColor;
    private int penSize, markerSize;
    /**
     * Layer that holds committed strokes; canvas draws into it. Both are replaced whenever
     * onSizeChanged accepts a size, which leaves a blank layer.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint penPaint, markerPaint;
    private Paint eraserPaint;
    private int eraserSize;
    public int width, height;
    Context context;
    private boolean hasStroke;
    private boolean isEraser;
    /**
     * True from the down event until the first move that travels at least 4 pixels; endStroke uses
     * it to tell a tap from a drag.
     */
    private boolean touchDown;

    //whether anything has been drawn
    private boolean drawn;

    private float lastX;
    private float lastY;

    /**
     * When set, the next onSizeChanged keeps the current stroke layer and only clears the flag.
     */
    private boolean bgChanged;

    public DrawingView(Context context) {
        super(context);
        initView(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Maps a numeric choice to resource names. Tool 1 looks up color pen_N or marker_N for the
     * active tool. Tool 2 looks up integer pen_size_D, marker_size_D or eraser_size_D, where D is
     * the last decimal digit of resource. Example: resource 23 with the marker active picks
     * marker_size_3. The eraser has no color case, and other tool values do nothing.
     */
    public void applyToolResource(int resource, int selectedTool) {
        switch (selectedTool) {
            //color
            case 1:
                if (currentPaint == penPaint)
                    setPenColor(getResources().getIdentifier("pen_" + resource, "color", context.getPackageName()));
                else if (currentPaint == markerPaint)
                    setMarkerColor(getResources().getIdentifier("marker_" + resource, "color", context.getPackageName()));
                break;
            //size
            case 2:
                if (currentPaint == penPaint)
                    setPenSize(getResources().getIdentifier("pen_size_" + resource % 10, "integer", context.getPackageName()));
                else if (currentPaint == markerPaint)
                    setMarkerSize(getResources().getIdentifier("marker_size_" + resource % 10, "integer", context.getPackageName()));
                else if (currentPaint == eraserPaint)
                    setEraserSize(getResources().getIdentifier("eraser_size_" + resource % 10, "integer", context.getPackageName()));
                break;
            default:
                break;
        }
    }

    /**
     * 0 picks the pen, 1 the marker and 2 the eraser; any other id keeps the current selection.
     * isEraser stops onDraw from previewing the path.
     */
    public void selectTool(int toolID) {
        switch (toolID) {
            //pen tool
            case 0:
                isEraser = false;
                currentPaint = penPaint;
                break;
            case 1:
                isEraser = false;
                currentPaint = markerPaint;
                break;
            case 2:
                isEraser = true;
                currentPaint = eraserPaint;
                break;
            default:
                break;
        }
    }

    public boolean isDrawn() {
        return drawn;
    }

    public void setBgChanged(boolean bgChanged) {
        this.bgChanged = bgChanged;
    }

    private void initView(Context context) {
        this.drawn = false;
        isEraser = false;
        this.context = context;
        path = new Path();
        //dithered bitmap paint
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        //set bitmap drawing filter
        bitmapPaint.setFilterBitmap(true);
        hasStroke = false;
        bgChanged = false;
        penSize = 4;
        markerSize = 30;
        eraserSize = 25;

        penColor = getResources().getColor(R.color.pen_1);
        markerColor = getResources().getColor(R.color.marker_1);
        initPaints();

        // currentPaint is still null while initPaints runs, so no init method reselects anything;
        // the pen becomes the starting tool here.
        currentPaint = penPaint;

        //cache to bitmap
        this.setDrawingCacheEnabled(true);
    }

    private void initPaints() {
        initPenPaint();
        initMarkerPaint();
        initEraserPaint();
    }

    /**
     * A fresh Paint replaces the old one, so the identity test runs before the replacement. If the
     * old pen was current, currentPaint moves to the new instance, and checks such as currentPaint
     * == penPaint keep working.
     */
    private void initPenPaint() {
        boolean selected = currentPaint == penPaint;
        penPaint = new Paint();
        penPaint.setAntiAlias(true);
        penPaint.setDither(true);
        penPaint.setColor(penColor);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(penSize);
        if (selected)
            currentPaint = penPaint;
    }

    private void initMarkerPaint() {
        boolean selected = currentPaint == markerPaint;
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setDither(true);
        markerPaint.setColor(markerColor);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeCap(Paint.Cap.SQUARE);
        markerPaint.setStrokeWidth(markerSize);
        if (selected)
            currentPaint = markerPaint;
    }

    private void initEraserPaint() {
        //get eraser ready
        boolean selected = currentPaint == eraserPaint;
        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(eraserSize);
        // CLEAR mode zeroes the layer's pixels under the stroke, so the ImageView's image shows
        // through where the user erases.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (selected)
            currentPaint = eraserPaint;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //view given size
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero or negative size also takes the else branch, which clears bgChanged without
        // creating a layer.
        if (!bgChanged && w > 0 && h > 0) {
            this.width = w;
            this.height = h;
            // If allocation throws, an email intent carrying the stack trace is started; the inner
            // catch creates the layer again only when starting that intent throws
            // Resources.NotFoundException.
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                //canvas
                canvas = new Canvas(bitmap);
            } catch (Exception e) {
                //send a bug report
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:support@developer.example"));
                i.putExtra(Intent.EXTRA_SUBJECT, "Error - Pen Tool");
                i.putExtra(Intent.EXTRA_TEXT, "Please email us this error log, so we could fix this bug:\n\n" + Arrays
                        .toString(e.getStackTrace()));
                try {
                    context.startActivity(i);
                } catch (Resources.NotFoundException e1) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    //canvas
                    canvas = new Canvas(bitmap);
                }
            }
        } else
            bgChanged = false;
    }

    /**
     * Resets only the in-progress path and the drawn flag; strokes already committed to the layer
     * stay.
     */
    public void clearPath() {
        path.reset();
        drawn = false;
    }

    /**
     * The bitmap is shown by the ImageView; strokes get a blank layer of the view's current size.
     */
    public void setBitmap(Bitmap bitmap) {
        this.setImageBitmap(bitmap);
        // Before layout getWidth() is 0, and then no layer is made.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw view
        super.onDraw(canvas);
        if (bitmap != null) {
            // Drawn after super.onDraw so the strokes sit above the ImageView's image.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // Eraser strokes are not previewed here; continueStroke applies them straight to the
        // layer.
        if (!isEraser)
            canvas.drawPath(path, currentPaint);
    }

    /**
     * size is an integer resource id, not a pixel width; the resolved value becomes the stroke
     * width.
     */
    public void setPenSize(int size) {
        this.penSize = getResources().getInteger(size);
        initPenPaint();
    }

    public void setMarkerSize(int size) {
        this.markerSize = getResources().getInteger(size);
        initMarkerPaint();
    }

    public void setEraserSize(int size) {
        this.eraserSize = getResources().getInteger(size);
        initEraserPaint();
    }

    /**
     * color is a color resource id; the resolved ARGB value is stored and the pen paint is
     * rebuilt.
     */
    public void setPenColor(int color) {
        penColor = getResources().getColor(color);
        initPenPaint();
    }

    public void setMarkerColor(int color) {
        markerColor = getResources().getColor(color);
        initMarkerPaint();
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        touchDown = true;
    }

    /**
     * Moves under 4 pixels on both axes are ignored. Each accepted point adds a quadratic curve
     * that uses the previous point as its control and ends at the midpoint, which rounds corners.
     * Example: last (10,10) and new (20,14) give a curve ending at (15,12).
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            if (isEraser)
                canvas.drawPath(path, eraserPaint);
            touchDown = false;
        }
    }

    /**
     * For a tap, the pen adds a circle of radius penSize / 2. The marker adds a square with
     * half-side markerSize / 4 using integer division, so 30 gives 7 and a 14-pixel square. The
     * path is then drawn with currentPaint into the layer. The eraser adds no shape.
     */
    private void endStroke(float x, float y) {
        hasStroke = true;
        drawn = true;
        //if it's a simple touch, draw a circle point
        if (touchDown) {
            if (currentPaint == penPaint) {
                Paint p = new Paint();
                p.setColor(penColor);
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                path.addCircle(x, y, penSize / 2.0F, Path.Direction.CW);
            } else if (currentPaint == markerPaint) {
                Paint p = new Paint();
                p.setColor(markerColor);
                p.setStyle(Paint.Style.FILL);
                int size = markerSize / 4;
                path.addRect(x - size, y - size, x + size, y + size, Path.Direction.CW);
            }
            canvas.drawPath(path, currentPaint);
            //restart path
            path = new Path();
        } else {
            // A drag ends with a line to the last accepted point, not to the up position, and then
            // the path is committed and replaced.
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, currentPaint);
            //restart path
            path = new Path();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //detect user touch
        float touchX = event.getX();
        float touchY = event.getY();
        // Every event except up records its position and requests a redraw for the live preview.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            Point point = new Point();
            point.x = (int) event.getX();
            point.y = (int) event.getY();
            points.add(point);
            invalidate();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(touchX, touchY);
                invalidate();
                // Each stroke start sends a local "draw" broadcast through the application
                // context.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("draw"));
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(touchX, touchY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke(event.getX(), event.getY());
                invalidate();
                break;
            default:
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
