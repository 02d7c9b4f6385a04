/*
 * Shows an image under a fixed crop frame. The image is fitted into the frame and can be turned in
 * quarter steps (rotate90) and freely within -45..45 degrees (setFreeRotation or a two-finger
 * twist), zoomed by a pinch and panned by a drag. getDisplayBitmap returns the whole image with the
 * rotation applied and getCroppedBitmap the part of it that lies inside the frame. Pinch zooms are
 * reported through the crop listener and twists through the rotation listener.
 */
package com.example.vinocr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪图片视图：支持拖动、缩放、90°旋转与自由旋转
 */
public class CropImageView extends View {

    /**
     * Zoom multiplies the fit-to-frame scale: 0.5 shows the image at half the fitted size, 5 at
     * five times.
     */
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 5f;
    /**
     * Free rotation is kept within plus or minus this many degrees, both from setFreeRotation and
     * from a twist.
     */
    private static final float MAX_FREE_ROTATION = 45f;
    /** 裁剪框四周留白（占较短边的比例） */
    private static final float FRAME_MARGIN_RATIO = 0.06f;

    public interface OnCropChangedListener {
        void onCropChanged(float zoomRatio);
    }

    public interface OnRotationChangedListener {
        void onRotationChanged(float rotation);
    }

    private Bitmap bitmap;
    /**
     * Always 0, 90, 180 or 270; it is added to freeRotation wherever the image is rotated.
     */
    private int quarterRotation = 0;
    private float freeRotation = 0f;
    private float zoom = 1f;
    /**
     * Offset in view pixels of the image center from the view center; getCroppedBitmap and onDraw
     * use the same center.
     */
    private float panX = 0f;
    private float panY = 0f;

    private OnCropChangedListener onCropChangedListener;
    private OnRotationChangedListener onRotationChangedListener;

    // 手势状态
    private float lastX;
    private float lastY;
    /**
     * Captured when the second finger touches down; each move computes zoom and rotation relative
     * to these, not to the previous move.
     */
    private float startDistance;
    private float startAngle;
    private float startZoom;
    private float startRotation;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.parseColor("#99000000"));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        reset();
    }

    public void setOnCropChangedListener(OnCropChangedListener listener) {
        this.onCropChangedListener = listener;
    }

    public void setOnRotationChangedListener(OnRotationChangedListener listener) {
        this.onRotationChangedListener = listener;
    }

    /**
     * 旋转90°，重新适配裁剪框并清零自由旋转
     */
    public void rotate90(boolean clockwise) {
        // Adding 270 turns one quarter counter-clockwise: 0 goes to 270, and 270 clockwise wraps
        // to 0.
        quarterRotation = (quarterRotation + (clockwise ? 90 : 270)) % 360;
        fitToFrame();
    }

    /**
     * 设置自由旋转角度（-45°~45°）
     */
    public void setFreeRotation(float degrees) {
        // For example 60 becomes 45 and -50 becomes -45.
        freeRotation = Math.max(-MAX_FREE_ROTATION, Math.min(MAX_FREE_ROTATION, degrees));
        invalidate();
    }

    /**
     * 重置全部变换
     */
    public void reset() {
        // Unlike rotate90, this also clears the quarter turn.
        quarterRotation = 0;
        fitToFrame();
    }

    public float getZoomRatio() {
        return zoom;
    }

    /**
     * Keeps quarterRotation but clears free rotation, zoom and pan, so the image fills the frame
     * again.
     */
    private void fitToFrame() {
        freeRotation = 0f;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        invalidate();
    }

    /**
     * 整图按当前旋转角度旋转后的图片
     */
    public Bitmap getDisplayBitmap() {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The bitmap created with this matrix is sized to the rotated image's bounding box, so
        // with a nonzero free rotation it is larger than the source.
        matrix.postRotate(quarterRotation + freeRotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 裁剪框内的图片（已应用旋转），无可裁剪内容时返回 null
     */
    public Bitmap getCroppedBitmap() {
        Bitmap display = getDisplayBitmap();
        // Before layout there is no frame to map, so the whole rotated image is returned
        // uncropped.
        if (display == null || getWidth() == 0 || getHeight() == 0) {
            return display;
        }
        // 视图坐标 -> 旋转后图片坐标：以图片中心为原点，按缩放比例换算
        RectF frame = getFrameRect();
        float scale = getScale();
        float centerX = getWidth() / 2f + panX;
        float centerY = getHeight() / 2f + panY;
        // Example: view 1000x800 gives margin 48 and frame 48..952 by 48..752; a 2000x1000 image
        // gets scale min(904/2000, 704/1000) = 0.452, so left is (48-500)/0.452+1000 = 0, right
        // 2000, and top -279 and bottom 1279, clamped to 0 and 1000.
        Rect crop = new Rect(
                Math.round((frame.left - centerX) / scale + display.getWidth() / 2f),
                Math.round((frame.top - centerY) / scale + display.getHeight() / 2f),
                Math.round((frame.right - centerX) / scale + display.getWidth() / 2f),
                Math.round((frame.bottom - centerY) / scale + display.getHeight() / 2f));
        // Null when the image has been panned or zoomed so that none of it lies inside the frame.
        if (!crop.intersect(0, 0, display.getWidth(), display.getHeight()) || crop.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(display, crop.left, crop.top, crop.width(), crop.height());
    }

    private RectF getFrameRect() {
        // The margin comes from the shorter side: a 1000x800 view gets 48 px on every side.
        float margin = Math.min(getWidth(), getHeight()) * FRAME_MARGIN_RATIO;
        return new RectF(margin, margin, getWidth() - margin, getHeight() - margin);
    }

    /** 图片像素到视图像素的比例：90°旋转后的图片适配裁剪框，再乘以缩放 */
    private float getScale() {
        RectF frame = getFrameRect();
        // At 90 or 270 degrees width and height swap, so the fit uses the turned image; free
        // rotation is not included in the fit.
        boolean sideways = quarterRotation % 180 != 0;
        float imageWidth = sideways ? bitmap.getHeight() : bitmap.getWidth();
        float imageHeight = sideways ? bitmap.getWidth() : bitmap.getHeight();
        return Math.min(frame.width() / imageWidth, frame.height() / imageHeight) * zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before layout or without an image.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float scale = getScale();
        canvas.save();
        // Translate to the panned center, rotate, scale, then draw the bitmap centered on the
        // origin; this is the mapping getCroppedBitmap inverts.
        canvas.translate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        canvas.rotate(quarterRotation + freeRotation);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, bitmapPaint);
        canvas.restore();

        // 裁剪框外遮罩与边框
        RectF frame = getFrameRect();
        // Four strips cover everything outside the frame without overlapping one another.
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an image lets touches go to other views.
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on the first touch is needed to receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the baseline; a third finger does not reset it.
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startAngle = angle(event);
                    startZoom = zoom;
                    startRotation = freeRotation;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // 双指：捏合缩放 + 旋转
                    if (startDistance > 0) {
                        // Example: from zoom 1, fingers moving from 200 px to 300 px apart give
                        // 1.5; the result is clamped to 0.5..5.
                        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, startZoom * distance(event) / startDistance));
                        if (onCropChangedListener != null) {
                            onCropChangedListener.onCropChanged(zoom);
                        }
                    }
                    // setFreeRotation clamps the twist and redraws; the listener receives the
                    // clamped value.
                    setFreeRotation(startRotation + angle(event) - startAngle);
                    if (onRotationChangedListener != null) {
                        onRotationChangedListener.onRotationChanged(freeRotation);
                    }
                } else {
                    // 单指：拖动
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    // Updating the last point makes each move apply only the distance since the
                    // previous event.
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一指后，以剩下的手指继续拖动
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            default:
                // Other actions, such as the last finger lifting, go to the default View handling.
                return super.onTouchEvent(event);
        }
    }

    private static float distance(MotionEvent event) {
        // Distance in pixels between the first two pointers.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // Angle in degrees of the line from the first pointer to the second.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
