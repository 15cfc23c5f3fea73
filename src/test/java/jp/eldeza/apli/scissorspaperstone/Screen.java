/*
 * Serves as the game's SurfaceHolder in tests. Each lockCanvas paints on one shared Bitmap, and
 * each unlockCanvasAndPost records that frame's drawn texts and counts it. shown lets the test
 * thread wait for a frame begun after the call.
 */
package jp.eldeza.apli.scissorspaperstone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowCanvas;

/**
 * The device's part: a surface that hands the game a Canvas on a Bitmap, about one frame each few
 * milliseconds, and keeps the texts of the last frame posted.
 */
final class Screen implements SurfaceHolder {

    private final Bitmap bitmap;
    /**
     * Written by the game thread on each post and read by the test thread, hence volatile; it is
     * replaced whole, never edited in place.
     */
    private volatile List<String> texts = new ArrayList<>();
    private volatile int frames = 0;

    Screen(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The texts of a frame begun after this call, in the order drawn. */
    List<String> shown() throws InterruptedException {
        // Waits for two more posts: the first may only finish a frame already under way, but the
        // second must have been locked after this call. Fails if five seconds pass without them.
        int start = frames;
        long end = System.currentTimeMillis() + 5000;
        while (frames < start + 2) {
            assertTrue("no frame drawn", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        return texts;
    }

    @Override
    public Canvas lockCanvas() {
        try {
            // Paces frames to roughly one every few milliseconds; an interrupt is re-set so the
            // caller's loop can still see it.
            Thread.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A new Canvas each frame starts with an empty text history, so a post reads only that
        // frame's texts.
        return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> drawn = new ArrayList<>();
        // Collects the strings passed to drawText, in draw order.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            drawn.add(shadow.getDrawnTextEvent(i).text);
        }
        texts = drawn;
        // Counted after texts is set, so a waiter that sees the new count also sees this frame's
        // texts.
        frames++;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // Reports the bitmap's size as the surface size.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
