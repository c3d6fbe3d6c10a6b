/*
 * Draws a handle for a link control point: a ring cut from an outer rounded rectangle, laid over a
 * filled rounded square, plus a thin line back to the point's origin position. The constructor
 * builds the paints and shapes once. Each draw call then recomputes position and colour through
 * applyBounds, so the handle follows the link without a separate layout pass.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import net.evvonor.App;
import net.evvonor.models.ControlPoint;

public class ControlPointGraphic extends Graphic {

	/**
	 * Supplies the scaled position and the origin node that decide where the handle sits and which
	 * colour it falls back to.
	 */
	public ControlPoint point;
	
	private Paint mPaint;
	private Paint outerPaint;
	private Paint innerPaint;
	private Paint rPaint;
	
	private ShapeDrawable outerShape;
	private ShapeDrawable innerShape;
	private int originX;
	private int originY;
	private int x;
	private int y;
	
	/**
	 * Edge length of the square bounds in density-scaled pixels; the shapes and the line's end
	 * point all derive from it.
	 */
	private int size = App.dpiScale(25);
	
	public ControlPointGraphic(ControlPoint point) {
		
		rPaint = new Paint();
		rPaint.setColor(0x77FF0000);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2f);
		mPaint.setTypeface(Typeface.DEFAULT);
		this.point = point;

		bounds = new Rect(0, 0, size, size);
		
		int outer = App.dpiScale(24);
		int bInset = App.dpiScale(4);
		int inner = App.dpiScale(18);
		
		outerPaint = new Paint();
		outerPaint.setStyle(Paint.Style.FILL);
		outerPaint.setShadowLayer(2f, 2f, 2f, 0x55777777);
		outerPaint.setColor(0xff3333ff);
		outerPaint.setStrokeWidth(2f);
		outerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		innerPaint = new Paint();
		innerPaint.setStyle(Paint.Style.FILL);
		innerPaint.setColor(0xffffffff);
		
		float[] r = {outer,outer,outer,outer,outer,outer,outer,outer};
		// Every side of the outer shape's cut-out is inset by bInset, which leaves a ring of that
		// width; r2 rounds the cut-out's corners.
		RectF b = new RectF(bInset,bInset,bInset,bInset);
		float[] r2 = {inner,inner,inner,inner,inner,inner,inner,inner};
		
		outerShape = new ShapeDrawable(new RoundRectShape(r, b, r2));
		outerShape.getPaint().set(outerPaint);
		
		innerShape= new ShapeDrawable(new RoundRectShape(r, null, null));
		innerShape.getPaint().set(innerPaint);

		// Bounds ends up as a size-by-size square at 0,0, and absBounds holds the same square
		// moved to the handle's place.
		bounds = new Rect();	
		absBounds = new Rect();
		
		bounds.bottom = size;
		bounds.right = size;
	}
	
	public void applyBounds() {
		absBounds.set(bounds);
		// Asks the point for its position halfway (0.5f) along the link's rectangle as seen from
		// the origin node; the result is used as the handle's top-left corner.
		int[] place = point.getScaledPosition(point.link.getRect(point.getOriginNode()), 0.5f);
		int[] origin = point.getOriginPosition();
		
		place[0] = place[0];
		place[1] = place[1];
		
		absBounds.offsetTo(place[0], place[1]);
		outerShape.setBounds(absBounds);
		innerShape.setBounds(absBounds);

		originX = origin[0];
		originY = origin[1];
		// The line ends at the handle's centre: with a size of 25 pixels and a place of (100, 40),
		// this gives (112, 52), since 25/2 is 12 in integer division.
		x = place[0]+bounds.width()/2;
		y = place[1]+bounds.height()/2;
		
		// A colour set on the link wins; otherwise the ring takes the origin node's style colour.
		if (point.link.colour != null) {
			outerShape.getPaint().setColor(point.link.colour);
		} else {
			outerShape.getPaint().setColor(point.getOriginNode().style.colour);
		}
		mPaint.setColor(0x77999999);
	}
	
	public Rect getBounds() {
		return bounds;
	}

	@Override
	public void draw(Canvas canvas) {
		// Placement runs first so nothing draws at a stale position. The line is drawn before both
		// shapes so they cover its end, and the outer ring comes last so it lies over the filled
		// inner shape.
		applyBounds();
		canvas.drawLine(originX,originY,x,y,mPaint);
		innerShape.draw(canvas);
		outerShape.draw(canvas);
	}
	
}
