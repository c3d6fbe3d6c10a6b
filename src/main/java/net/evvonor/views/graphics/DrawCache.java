/*
 * Holds a reusable canvas and a softly referenced bitmap, so a rendered image can be kept between
 * frames but reclaimed by the garbage collector under memory pressure; callers track scale and
 * valid.
 */
package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.ref.SoftReference;

import net.evvonor.App;

public class DrawCache {

	private SoftReference<Bitmap> cache;	
	public float scale;
	public Canvas canvas = null;
	public boolean valid;

	public DrawCache() {
		initCanvas();
	}
	
	private void initCanvas() {
		if (canvas == null) {
			canvas = new Canvas();	
		}
	}
	
	public void clear() {
		// The canvas is pointed at the app's spare bitmap before the cached one is recycled, so it
		// is not left bound to a recycled bitmap.
		safeCanvas();
		canvas = null;
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
			cache.clear();
		}
		cache = null;
	}
	
	public Bitmap getBitmap() {
		// Null when no bitmap was set, after clear, or once the collector has reclaimed it.
		return (cache != null) ? cache.get() : null;
	}

	public void setBitmap(Bitmap cache) {
		// Recreates the canvas after clear; the new bitmap is not attached to it here.
		initCanvas();
		this.cache = new SoftReference<Bitmap>(cache);
	}
	
	public void safeCanvas() {
		if (canvas != null) {
			canvas.setBitmap(App.getSafeCanvasBitmap());
		}
	}
	
}
