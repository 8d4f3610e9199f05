/*
 * Shows the latest Bitmap passed to setFrame, stretched to the view's size, and writes it to disk
 * when the view is hidden or detached. The frame, the unsaved flag and the fallback size are set
 * from any thread, so setFrame, resizeView, onDraw's read of the frame and the save all lock the
 * view. Redraws are requested with postInvalidate. setFrame raises unsaved and saveLastImage
 * lowers it, so hiding the view and then detaching it with no new frame writes the files only
 * once.
 */
package com.melsatra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws the camera's latest picture at the size it is given. When it stops showing (hidden or
 * taken off the window) it saves the last picture as lastImageName and a thumbnail thumbSize
 * wide as thumbName in the files folder.
 */
public class VideoPlayView extends View {
    private static final String TAG = "VideoPlayView";
    private final int thumbSize;
    private final String thumbName;
    private final String lastImageName;
    /**
     * viewW and viewH are set at construction or by resizeView. They size the drawing until layout
     * gives a size, and they always size getDrawingCache.
     */
    private int viewW, viewH;
    private Bitmap frame;
    /**
     * True when the frame has changed since it was last written to disk.
     */
    private boolean unsaved = false;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();

    public VideoPlayView(Context context, int rawW, int rawH, int thumbSize, String thumbName, String lastImageName) {
        super(context);
        this.viewW = rawW;
        this.viewH = rawH;
        this.thumbSize = thumbSize;
        this.thumbName = thumbName;
        this.lastImageName = lastImageName;
        setBackgroundColor(Color.BLACK);
    }

    public void resizeView(int width, int height) {
        synchronized (this) {
            viewW = width;
            viewH = height;
        }
        postInvalidate();
    }

    /** The newest decoded picture; may be called from any thread. */
    public void setFrame(Bitmap bitmap) {
        synchronized (this) {
            frame = bitmap;
            unsaved = true;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b;
        synchronized (this) {
            // Only the reference is taken under the lock; drawing happens outside it, so setFrame
            // is not blocked while drawing.
            b = frame;
        }
        if(b != null) {
            // The laid-out size wins, and viewW or viewH is used only while that dimension is 0.
            // With a null source rectangle the whole bitmap is stretched, so a 640x480 frame in a
            // 480x800 view fills all of it without keeping its aspect ratio.
            dst.set(0, 0, getWidth() > 0 ? getWidth() : viewW, getHeight() > 0 ? getHeight() : viewH);
            canvas.drawBitmap(b, null, dst, paint);
        }
    }

    /** The picture as drawn, at the view's size; null before the first picture. */
    @Override
    public Bitmap getDrawingCache() {
        synchronized (this) {
            if(frame == null || viewW <= 0 || viewH <= 0) {
                return null;
            }
            // A new bitmap is scaled to viewW by viewH on each call, whatever size the view is
            // laid out at.
            return Bitmap.createScaledBitmap(frame, viewW, viewH, true);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This fires for INVISIBLE and GONE, including when an ancestor's visibility changes.
        if(visibility != VISIBLE) {
            saveLastImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The save runs before the detach is passed on to the superclass.
        saveLastImage();
        super.onDetachedFromWindow();
    }

    private synchronized void saveLastImage() {
        if(frame == null || !unsaved) {
            return;
        }
        // The flag is cleared before writing, so a failed write is not retried for the same frame.
        unsaved = false;
        // The thumbnail keeps the frame's aspect ratio, multiplying before dividing in integers.
        // With thumbSize 160, a 640x480 frame gives 160*480/640 = 120. A 2000x10 frame gives 0,
        // which max raises to 1.
        int th = Math.max(1, thumbSize * frame.getHeight() / frame.getWidth());
        save(frame, lastImageName);
        save(Bitmap.createScaledBitmap(frame, thumbSize, th, true), thumbName);
    }

    private void save(Bitmap bitmap, String name) {
        try {
            // The file goes in the app's private files folder under the given name and replaces
            // any earlier one.
            FileOutputStream out = new FileOutputStream(new File(getContext().getFilesDir(), name));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            // Any failure is logged with the file name and not rethrown, so drawing and detaching
            // go on.
            Log.e(TAG, "save " + name, e);
        }
    }
}
