/*
 * Draws a link's direction marker. A straight segment from (sx, sy) to (ex, ey) is stroked with a
 * paint whose path effect stamps a small triangle along it, so the line shows as a row of
 * arrowheads. Callers set the four endpoint fields and call compute before draw.
 */
package net.evvonor.views.graphics.patheffects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

import net.evvonor.views.graphics.LinkGraphic;

public class ArrowHead extends PathEffect {
	private LinkGraphic graphic;
	private Paint mPaint;
	private Path head;
	private Path path;
	
	public int sx;
	public int sy;
	public int ex;
	public int ey;

	public ArrowHead(LinkGraphic graphic) {
		super();
		this.graphic = graphic;
		this.head = new Path();
		this.head.moveTo(10, 0);
		this.head.lineTo(-5, 10);
		this.head.lineTo(-5, -10);
		this.head.lineTo(10, 0);
		this.path = new Path();
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Each triangle is stamped every 12 px with phase -3, and ROTATE turns each stamp to the
		// segment's direction, so the tips point from the start toward the end.
		this.mPaint.setPathEffect(new PathDashPathEffect(head, 12, -3, PathDashPathEffect.Style.ROTATE));
	}
	
	/**
	 * Takes the link's current colour and alpha, so it must run after the link paint is set.
	 */
	public void compute() {
		this.mPaint.setColor(graphic.mPaint.getColor());
	}
	
	/**
	 * setColor in compute replaces the alpha too, so call this after compute or the alpha is lost.
	 */
	public void setAlpha(int alpha) {
	    if (mPaint != null) {
	        mPaint.setAlpha(alpha);
	    }
	}

	public void draw(Canvas canvas) {
		// draw 
		this.path.reset();
		this.path.moveTo(sx, sy);
		this.path.lineTo(ex, ey);
		canvas.drawPath(path, mPaint);	
	}
}
