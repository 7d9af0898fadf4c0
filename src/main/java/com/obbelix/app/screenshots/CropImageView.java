/*
 * A touchable crop rectangle drawn over the view's image, kept in view pixels in one shared RectF.
 * onSizeChanged places it. onTouchEvent picks a corner or the middle on ACTION_DOWN and keeps that
 * choice for the rest of the gesture. Each move then changes the rectangle, clamped to the view
 * and to a minimum size, and redraws it; onDraw dims everything outside it. getCropBounds reports
 * the rectangle as it is, while getCroppedBitmap maps it back through the image matrix into the
 * bitmap's own pixels.
 */
package com.obbelix.app.screenshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its bitmap, if any, with a crop rectangle over it. Dragging a corner resizes the
 * rectangle and dragging its inside moves it; the rectangle stays within the view.
 */
public class CropImageView extends ImageView {

    // how near a corner, in px, a touch grabs it; the rectangle is never smaller than three of
    // these, so that its middle, out of every corner's reach, still moves it
    private static final int HANDLE = 40;

    /**
     * In view pixels. Touch handling writes it; onDraw and both getters read it.
     */
    private final RectF crop = new RectF();
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    /**
     * Set on ACTION_DOWN and held until the gesture ends; OUT_OF_BOUNDS means moves change
     * nothing.
     */
    private CropRegion region = CropRegion.OUT_OF_BOUNDS;
    /**
     * Updated after every event, including ACTION_DOWN, so the first move's delta is measured from
     * the down point.
     */
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        shadePaint.setColor(0x88000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resets to the centred half-size rectangle on every resize. For a 320x470 view that is
        // (80, 117)-(240, 352), since 1410/4 truncates to 352.
        crop.set(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left and right bands span only from top to bottom, so the four bands never overlap
        // and the dimming stays even.
        canvas.drawRect(0, 0, getWidth(), crop.top, shadePaint);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, shadePaint);
        canvas.drawRect(crop, framePaint);
    }

    private CropRegion regionAt(float x, float y) {
        // A corner is grabbed only when the touch is within HANDLE of both of its edges; near one
        // edge alone it falls through to the inside test.
        boolean left = Math.abs(x - crop.left) <= HANDLE, right = Math.abs(x - crop.right) <= HANDLE;
        boolean top = Math.abs(y - crop.top) <= HANDLE, bottom = Math.abs(y - crop.bottom) <= HANDLE;
        if (left && top) return CropRegion.LEFT_TOP;
        if (right && top) return CropRegion.RIGHT_TOP;
        if (left && bottom) return CropRegion.LEFT_BOTTOM;
        if (right && bottom) return CropRegion.RIGHT_BOTTOM;
        // Inside but away from the corners, even along an edge, moves the whole rectangle.
        return crop.contains(x, y) ? CropRegion.CENTER : CropRegion.OUT_OF_BOUNDS;
    }

    private static float clamp(float value, float min, float max) {
        // When min exceeds max, the result is min.
        return Math.max(min, Math.min(value, max));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                region = regionAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                int min = 3 * HANDLE;
                if (region == CropRegion.CENTER) {
                    // Each delta is limited so the rectangle cannot cross the view's sides. For
                    // example, left 10 allows dx down to -10.
                    crop.offset(clamp(dx, -crop.left, getWidth() - crop.right),
                            clamp(dy, -crop.top, getHeight() - crop.bottom));
                }
                if (region == CropRegion.LEFT_TOP || region == CropRegion.LEFT_BOTTOM)
                    crop.left = clamp(crop.left + dx, 0, crop.right - min);
                if (region == CropRegion.RIGHT_TOP || region == CropRegion.RIGHT_BOTTOM)
                    crop.right = clamp(crop.right + dx, crop.left + min, getWidth());
                if (region == CropRegion.LEFT_TOP || region == CropRegion.RIGHT_TOP)
                    crop.top = clamp(crop.top + dy, 0, crop.bottom - min);
                if (region == CropRegion.LEFT_BOTTOM || region == CropRegion.RIGHT_BOTTOM)
                    crop.bottom = clamp(crop.bottom + dy, crop.top + min, getHeight());
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the gesture, so stray moves before the next
                // down do nothing.
                region = CropRegion.OUT_OF_BOUNDS;
                break;
        }
        lastX = x;
        lastY = y;
        // Returning false on a down outside the rectangle makes the view receive no further events
        // of that gesture.
        return region != CropRegion.OUT_OF_BOUNDS;
    }

    /**
     * The rectangle as {x, y, width, height} in view pixels.
     */
    public int[] getCropBounds() {
        return new int[]{Math.round(crop.left), Math.round(crop.top),
                Math.round(crop.width()), Math.round(crop.height())};
    }

    /**
     * The part of the shown bitmap under the rectangle, in the bitmap's own pixels: always a new
     * bitmap, since the caller recycles the shown one.
     */
    public Bitmap getCroppedBitmap() {
        // Works only when the drawable is a BitmapDrawable.
        Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
        Rect bounds = getDrawable().getBounds();
        // view pixels to bitmap pixels: undo the padding, the image matrix and the drawable's scale
        Matrix toBitmap = new Matrix(getImageMatrix());
        // Chained with padding, this maps bitmap pixels to view pixels; the inverse maps the
        // rectangle the other way.
        toBitmap.preScale(bounds.width() / (float) source.getWidth(), bounds.height() / (float) source.getHeight());
        toBitmap.postTranslate(getPaddingLeft(), getPaddingTop());
        toBitmap.invert(toBitmap);
        RectF area = new RectF(crop);
        toBitmap.mapRect(area);
        Rect pixels = new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
        // Clips away any part of the rectangle lying over the view but outside the image.
        pixels.intersect(0, 0, source.getWidth(), source.getHeight());
        Bitmap cropped = Bitmap.createBitmap(source, pixels.left, pixels.top, pixels.width(), pixels.height());
        // createBitmap hands an immutable source back itself when the rectangle covers all of it
        return cropped == source ? source.copy(source.getConfig(), false) : cropped;
    }
}
