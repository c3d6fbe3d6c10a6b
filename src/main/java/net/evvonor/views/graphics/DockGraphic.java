/*
 * Places and draws the dock circle where a node's joins branch off, the line from the node's exit
 * point to that circle, and a larger hit area around it. position must run before draw: it fills
 * start, end, the drawable bounds and collision from the dock's layout, then has every join
 * graphic rebuild its path from end. applyStyle colours the circle from the node style, hollow
 * when collapsed and filled otherwise, and restyles every join.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.JoinModel;
import net.evvonor.models.NodeModel;

public class DockGraphic extends Graphic implements IDockGraphic {

	/**
	 * Horizontal gap between the node and its children; the circle sits halfway across it.
	 */
	public int HSPACING = App.dpiScale(50);
	public int CIRCLE_WIDTH = App.dpiScale(10);
	public DockModel dock;
	/**
	 * Centre of the circle after position; join graphics start their curves here.
	 */
	public int[] end;
	/**
	 * Hit area: the circle's bounds grown on every side by two thirds of its width and height.
	 */
	public Rect collision;
	public Paint mPaint;
	public Paint mPaint2;
	public boolean collapsable = true;

	protected ShapeDrawable mDrawable;
	protected ShapeDrawable mInnerDrawable;

	private int[] start;

	public DockGraphic(DockModel dock) {
		this.dock = dock;
		// The dock's bounds become a CIRCLE_WIDTH square at the origin; position copies it into
		// the drawable and moves that copy.
		dock.bounds = new Rect();
		dock.bounds.right = CIRCLE_WIDTH;
		dock.bounds.bottom = CIRCLE_WIDTH;

		mDrawable = new ShapeDrawable(new OvalShape());
		mInnerDrawable = new ShapeDrawable(new OvalShape());

		mPaint2 = new Paint();
		mPaint2.setColor(0xDDFF0000);
		mPaint2.setStrokeWidth(6f);
		mPaint2.setStyle(Paint.Style.STROKE);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(16);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(0xDD0000FF);
		mPaint.setStyle(Paint.Style.STROKE);

		mDrawable.getPaint().set(mPaint);

		collision = new Rect(0, 0, dock.bounds.width(), dock.bounds.height());

		start = new int[2];
		end = new int[2];
		absBounds = new Rect();
	}

	public int getHSpacing(NodeModel node) {
		return HSPACING;
	}

	public void applyStyle() {
		mPaint.setColor(dock.node.style.colour);
		mDrawable.getPaint().setColor(mPaint.getColor());
		if (dock.collapsed) {
			mDrawable.getPaint().setStyle(Paint.Style.STROKE);
			mDrawable.getPaint().setStrokeWidth(2f);
			mDrawable.getPaint().setShadowLayer(2f, 2f, 2f, 0x33777777);
			// When collapsed, the inner oval is filled with the map background, so the stroked
			// outer oval reads as a hollow ring.
			mInnerDrawable.getPaint().setColor(dock.node.mapStyle.bgColour);
		} else {
			mDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
			mDrawable.getPaint().setStrokeWidth(1f);
			mDrawable.getPaint().setShadowLayer(0, 0, 0, 0x0);
		}
		if (dock.joins != null) {
			for (JoinModel join : dock.joins.values()) {
				join.graphic.applyStyle(dock.node);
			}
		}
	}

	public void position() {
		int cX = dock.layout.absIRect.left;
		int cY = 0;
		// An expanded dock centres on its own layout rectangle; a collapsed one centres on the
		// node's bounds inside the parent dock's layout.
		if (!dock.collapsed) {
			cY = dock.layout.absIRect.top + dock.layout.iRect.height() / 2
					- dock.bounds.height() / 2;
		} else {
			cY = dock.node.dock.layout.absIRect.top + dock.node.bounds.top
					+ (dock.node.bounds.height() - dock.bounds.height()) / 2;
		}
		mDrawable.setBounds(dock.bounds);
		// Direction 0 or above puts the circle's centre half a spacing left of the layout's left
		// edge; a negative direction puts it half a spacing past the right edge. With left 200,
		// width 80 and spacing 50, end[0] is 175 or 305.
		if (dock.direction >= 0) {
			end[0] = cX - HSPACING / 2;
			mDrawable.getBounds().offset(end[0] - dock.bounds.width() / 2, cY);
		} else {
			end[0] = HSPACING / 2 + cX;
			end[0] += dock.layout.iRect.width();
			mDrawable.getBounds().offset(end[0] - dock.bounds.width() / 2, cY);
		}
		absBounds.set(mDrawable.getBounds());
		mInnerDrawable.setBounds(absBounds);
		positionCollision(cX, cY);

		// The vertical centre of the placed circle.
		end[1] = mDrawable.getBounds().top + mDrawable.getBounds().height() / 2;

		// The line starts at the top-left of the rectangle the node graphic returns as its exit
		// point for this dock.
		Rect rect = dock.node.graphic.getExitPoint(dock);
		start[0] = rect.left;
		start[1] = rect.top;

		if (dock.joins != null) {
			for (JoinModel join : dock.joins.values()) {
				join.graphic.applyBounds();
			}
		}
	}

	private void positionCollision(int x, int y) {
		collision.set(mDrawable.getBounds());
		// The growth per side: a 10-pixel circle gives (int)(10 / 1.5f) = 6, so the hit area is 22
		// pixels across.
		int xS = (int) (collision.width() / 1.5f);
		int yS = (int) (collision.height() / 1.5f);
		collision.left -= xS;
		collision.top -= yS;
		collision.right += xS;
		collision.bottom += yS;

	}

	public void positionJoin(JoinModel join) {
		Rect r = getJoinStartPoint(join.toNode);
		join.bounds.offsetTo(r.left, r.top);
	}

	/**
	 * Returns a new rectangle: dock.bounds moved down by the node's height, and also right by the
	 * dock's width when direction is 0 or above.
	 */
	public Rect getJoinStartPoint(NodeModel node) {
		Rect r = new Rect(dock.bounds);
		int offset = dock.node.bounds.height();
		if (dock.direction >= 0) {
			r.offset(dock.bounds.width(), offset);
		} else {
			r.offset(0, offset);
		}
		return r;
	}

	public void draw(Canvas canvas) {
		// A dock without joins draws nothing; a collapsed dock paints its background-filled inner
		// oval under the outer one.
		if (dock.joins != null) {
			canvas.drawLine(start[0], start[1], end[0], end[1], mPaint);

			Rect iRect = dock.layout.iRect;
			if (dock.collapsed) {
				mInnerDrawable.draw(canvas);
			}
			mDrawable.draw(canvas);
		}
	}
}
