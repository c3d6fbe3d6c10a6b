/*
 * Draws a join from a dock to a child node as a quadratic curve. applyBounds builds the path from
 * the dock graphic's end point to the child's entry point. setDragPath targets the side of the
 * child facing the dock, and starts from the parent node's centre if either coordinate of the
 * dock's end is zero. The control point takes the start's x and the target's y, so the curve
 * leaves vertically and arrives horizontally.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import net.evvonor.models.JoinModel;
import net.evvonor.models.NodeModel;

public class JoinBezierGraphic extends Graphic {

	public JoinModel join;
	
	public Paint mPaint;
	public Path path;

	private int[] end;

	
	public JoinBezierGraphic(JoinModel join) {
		this.join = join;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(new Float(1f));
		mPaint.setTypeface(Typeface.DEFAULT);
		// The first colour comes from the child node's style; DockGraphic.applyStyle later passes
		// the dock's node instead.
		applyStyle(join.toNode);
		
		end = new int[2];
		
		path = new Path();
	}

	public void applyStyle(NodeModel node) {
		mPaint.setColor(node.style.colour);
	}

	public void setDragPath() {

		if (join.dock.direction < 0) {
			// A negative direction targets the child's right edge, otherwise its left edge, at the
			// child's vertical centre.
			end[0] = join.toNode.absBounds.left + join.toNode.bounds.width();
		} else {
			end[0] = join.toNode.absBounds.left;
		}
		end[1] = join.toNode.absBounds.top + join.toNode.absBounds.height()/2;

		path.reset();
				
		if (join.dock.graphic.end[0] != 0 && join.dock.graphic.end[1] != 0) {
			path.moveTo(join.dock.graphic.end[0], join.dock.graphic.end[1]);
			path.quadTo(join.dock.graphic.end[0], end[1], end[0], end[1]);
		} else {
			path.moveTo(join.dock.node.absBounds.left + join.dock.node.absBounds.width()/2, join.dock.node.absBounds.top+ join.dock.node.absBounds.height()/2);
			path.quadTo(join.dock.node.absBounds.left+ join.dock.node.absBounds.width()/2, end[1], end[0], end[1]);			
		}

	}

	public void applyBounds() {
		Rect r = join.toNode.graphic.getEntryPoint(join.dock.node);
		end[0] = r.left;
		end[1] = r.top;
		// The reset makes each layout pass replace the curve rather than append to it.
		path.reset();
		
		path.moveTo(join.dock.graphic.end[0], join.dock.graphic.end[1]);
		path.quadTo(join.dock.graphic.end[0], end[1], end[0], end[1]);

	}

	public void draw(Canvas c) {
		if (end != null) {
			c.drawPath(path, mPaint);
		}
	}
}
