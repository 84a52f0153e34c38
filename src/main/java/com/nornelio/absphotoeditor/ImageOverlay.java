/*
 * Keeps an ordered list of overlay pictures and draws them in list order, so later entries cover
 * earlier ones. addImage appends an entry and selects it. Touch, removeImage and the flip and
 * opacity setters all act on the one selected entry, and touch and removal can change which entry
 * that is. The active flag gates both touch input and the white selection frame, so with it off
 * the view draws the pictures alone. Each entry's place rectangle is in this view's coordinates
 * and is shared by drawing and hit testing.
 */
package com.nornelio.absphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The overlay pictures over the photo, the last on top. While active, a finger selects and drags
 * the topmost one under it, and a frame marks the selected one.
 */
public class ImageOverlay extends View {

    /**
     * List order is drawing order: the last element is on top and is the first one hit testing
     * tries.
     */
    public ArrayList<OverlayImage> overlayImages = new ArrayList<OverlayImage>();
    /**
     * selected is what flip, remove and opacity act on. dragged is set only by a down that lands
     * on an overlay, and moves act only on it.
     */
    private OverlayImage selected, dragged;
    private boolean active = true;
    /**
     * Updated on every event, so each move shifts by the distance since the previous event rather
     * than since the down.
     */
    private float lastX, lastY;
    /**
     * Its alpha is set again for each picture before drawing.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint framePaint = new Paint();

    public ImageOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.WHITE);
    }

    /** Adds the bitmap centred, scaled to fit within half the display, and selects it. */
    public void addImage(Bitmap bm, int displayW, int displayH, String tag) {
        // Picks the smaller of the two fit factors. For a 200x100 bitmap on a 1080x1920 display:
        // min(540/200, 960/100) = 2.7, giving 540x270. Small bitmaps are scaled up as well.
        float scale = Math.min(displayW / 2f / bm.getWidth(), displayH / 2f / bm.getHeight());
        float w = bm.getWidth() * scale, h = bm.getHeight() * scale;
        OverlayImage img = new OverlayImage();
        img.bitmap = bm;
        img.tag = tag;
        // Centres on the view's own size, not the display's, so the view needs to be laid out
        // first.
        img.place = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        overlayImages.add(img);
        selected = img;
        invalidate();
    }

    public void flipImage() {
        selected.flipped = !selected.flipped;
        invalidate();
    }

    /** The topmost overlay left becomes selected. */
    public void removeImage() {
        overlayImages.remove(selected);
        // After the removal the last remaining entry, the topmost one, becomes selected. It is
        // null once the list is empty.
        selected = overlayImages.isEmpty() ? null : overlayImages.get(overlayImages.size() - 1);
        invalidate();
    }

    /** In percent. */
    public void setTransparent(int opacity) {
        // Percent, 0 to 100. onDraw converts it to a 0 to 255 alpha.
        selected.opacity = opacity;
        invalidate();
    }

    /** The selected overlay's opacity as the slider's position: opacity - 50. */
    public int getTransparent() {
        // Slider position 0 means opacity 50 and position 20 means 70, as the tests check.
        return selected.opacity - 50;
    }

    public void reset() {
        overlayImages.clear();
        selected = null;
        setActive(true);
    }

    public void setActive(boolean a) {
        active = a;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so this view gets no further events of
        // it.
        if (!active) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = null;
            // Walks from the top entry down and stops at the first hit, so the picture drawn on
            // top wins. A down outside every entry clears dragged and leaves the selection
            // unchanged.
            for (int i = overlayImages.size() - 1; i >= 0 && dragged == null; i--) {
                if (overlayImages.get(i).place.contains(x, y)) {
                    dragged = overlayImages.get(i);
                    selected = dragged;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragged != null) {
            dragged.place.offset(x - lastX, y - lastY);
        }
        lastX = x;
        lastY = y;
        invalidate();
        // Consuming the down is what lets the following move events arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (OverlayImage img : overlayImages) {
            canvas.save();
            if (img.flipped) {
                // Mirrors about the rectangle's centre, so the flipped picture fills the same
                // place.
                canvas.scale(-1, 1, img.place.centerX(), img.place.centerY());
            }
            // Integer percent to alpha. 100 gives 255, and 50 gives 50*255/100 = 127.
            paint.setAlpha(img.opacity * 255 / 100);
            canvas.drawBitmap(img.bitmap, null, img.place, paint);
            // The frame is drawn after restore, in unmirrored coordinates and at full paint
            // opacity.
            canvas.restore();
            if (active && img == selected) {
                canvas.drawRect(img.place, framePaint);
            }
        }
    }

    /**
     * A plain record: place is in view coordinates and opacity is in percent, starting at fully
     * opaque.
     */
    public static class OverlayImage {
        public Bitmap bitmap;
        public RectF place;
        public boolean flipped = false;
        public int opacity = 100;
        public String tag;
    }
}
