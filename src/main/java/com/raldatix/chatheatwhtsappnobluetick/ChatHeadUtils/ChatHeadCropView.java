package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop frame over it. Dragging near an edge or a
 * corner of the frame resizes it, dragging inside moves it; the frame always stays on the picture.
 */
public class ChatHeadCropView extends View {
    private Bitmap bitmap;
    // Where the picture is drawn, in view coordinates
    private final RectF imageRect = new RectF();
    // The part to keep, in view coordinates, always inside imageRect
    private final RectF frameRect = new RectF();
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    // How near an edge a touch must land to grab it, and half the smallest frame size
    private final float handleSize;
    private boolean moveLeft, moveTop, moveRight, moveBottom, moveFrame;
    private float lastX, lastY;

    public ChatHeadCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = 24 * getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(Color.parseColor("#99000000"));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Centres the picture at the largest scale that shows all of it; the frame starts on the whole
     * picture.
     */
    private void fitImage() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        frameRect.set(imageRect);
        invalidate();
    }

    /**
     * The framed part in the picture's own pixels.
     */
    public Bitmap getCroppedBitmap() {
        float scale = bitmap.getWidth() / imageRect.width();
        int x = Math.round((frameRect.left - imageRect.left) * scale);
        int y = Math.round((frameRect.top - imageRect.top) * scale);
        // Rounding must not reach past the picture's last pixel
        int w = Math.min(Math.round(frameRect.width() * scale), bitmap.getWidth() - x);
        int h = Math.min(Math.round(frameRect.height() * scale), bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Shade the picture around the frame
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An edge is grabbed when the touch is near it and within the frame's span; near
                // a corner both of its edges are grabbed.
                boolean alongX = x > frameRect.left - handleSize && x < frameRect.right + handleSize;
                boolean alongY = y > frameRect.top - handleSize && y < frameRect.bottom + handleSize;
                moveLeft = alongY && Math.abs(x - frameRect.left) < handleSize;
                moveRight = alongY && !moveLeft && Math.abs(x - frameRect.right) < handleSize;
                moveTop = alongX && Math.abs(y - frameRect.top) < handleSize;
                moveBottom = alongX && !moveTop && Math.abs(y - frameRect.bottom) < handleSize;
                moveFrame = !(moveLeft || moveRight || moveTop || moveBottom) && frameRect.contains(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                if (moveFrame) {
                    dx = clamp(dx, imageRect.left - frameRect.left, imageRect.right - frameRect.right);
                    dy = clamp(dy, imageRect.top - frameRect.top, imageRect.bottom - frameRect.bottom);
                    frameRect.offset(dx, dy);
                } else {
                    if (moveLeft) {
                        frameRect.left = clamp(frameRect.left + dx, imageRect.left, frameRect.right - 2 * handleSize);
                    }
                    if (moveRight) {
                        frameRect.right = clamp(frameRect.right + dx, frameRect.left + 2 * handleSize, imageRect.right);
                    }
                    if (moveTop) {
                        frameRect.top = clamp(frameRect.top + dy, imageRect.top, frameRect.bottom - 2 * handleSize);
                    }
                    if (moveBottom) {
                        frameRect.bottom = clamp(frameRect.bottom + dy, frameRect.top + 2 * handleSize, imageRect.bottom);
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
