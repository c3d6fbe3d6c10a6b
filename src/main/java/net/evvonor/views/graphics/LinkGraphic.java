package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import net.evvonor.models.LinkModel;
import net.evvonor.views.graphics.patheffects.ArrowHead;

/**
 * Class that draws the links between nodes (or between points).
 */
public class LinkGraphic extends Graphic{
	
	/** Model for this link. */
	public LinkModel link;
	
	/** Paint objects. rPaint - the "removed" link paint, mPaint - the normal paint object. */
	private Paint rPaint;
	public Paint mPaint;
	
	/** Both the full & drawn path in the node. */
	private Path path, drawPath;
	
	/** head & tail are rendered separately. */
	private ArrowHead head;
	private ArrowHead tail;
	
	/** Cached bounds of the path, empty when it has to be recomputed. */
	private Rect boundsCache;
	
	/** Does this graphic need to redraw a path? */
	public boolean dirty;
	
	/**
	 * Constructor, sets up all objects.
	 * @param link to use for drawing.
	 */
	public LinkGraphic(LinkModel link){
		this.link = link;	
		rPaint = new Paint();
		rPaint.setColor(0x77FF0000);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setTypeface(Typeface.DEFAULT);
		path = new Path();
		drawPath = new Path();
		absBounds = new Rect();
		head = new ArrowHead(this);
		tail = new ArrowHead(this);
		// setState only changes mPaint, so it can run before boundsCache exists.
		setState(link.getState());
		boundsCache = new Rect();
		dirty = true;
	}
	
	/**
	 * Sets up the strokewidth for the link
	 */
	public void setState(int state) {
		switch (state) {
			case 2:
				mPaint.setStrokeWidth(10.0f);
				break;
			case 3:
				mPaint.setStrokeWidth(6.0f);
				break;
			default:
				mPaint.setStrokeWidth(3.0f);
		}
	}
	
	/**
	 * Mass updates tail and head alpha.
	 * @param alpha
	 */
	private void setHeadTailAlpha(int alpha){
		if(head != null)
			head.setAlpha(alpha);
		if(tail != null)
			tail.setAlpha(alpha);
	}
	
	/**
	 * Calculate the path and the arrow heads.<br>
	 * A node link is a curve from the origin to the end position, a headless link is a
	 * line from the origin to the top left of the absolute bounds.
	 */
	private void computePath() {
		if (link.isVisible() || link.headless) {
			
			// Get the colour. Keep it rather transparent...
			mPaint.setColor(link.getColour());			
			
			// If it's headless lower the opacity. Otherwise if it's completely hidden, lower the opacity.
			if(link.headless)
				mPaint.setAlpha(0x99);
			else if(link.getSourceNode().isVisible() && link.getDestinationNode().isVisible()) {
				mPaint.setAlpha(0x89);
				setHeadTailAlpha(0x89);
			}else{
				mPaint.setAlpha(0x39);
				setHeadTailAlpha(0x39);
			}
			
			// Figure out the start & end position of the lines...
			int[] o, p1;
			
			// Always get the origin position & the first handle.
			o = link.getOriginPosition();
			p1 = link.sourcePoint.getPosition(link.getSourceRect());
			
			path.reset();
			path.moveTo(o[0],o[1]);
			
			// Node - Node link?
			if(!link.headless) {
				int[] p2, p3;
				p3 = link.getEndPosition();
				p2 = link.destPoint.getPosition(link.getDestinationRect());

				path.cubicTo(p1[0],p1[1],p2[0],p2[1],p3[0],p3[1]);
				drawPath.set(path);
					
				// Completes the link without touching the head.
				path.moveTo(p3[0]-1,p3[1]-1);
				path.cubicTo(p2[0],p2[1],p1[0],p1[1],o[0]-1,o[1]-1);
				path.moveTo(o[0],o[1]);
				path.close();
				
				// Compute head location & direction...
				double dx1 = (double)p2[0]-p3[0];
				double dy1 = (double)p2[1]-p3[1];
				double dh1 = Math.hypot(dx1, dy1);
				double dxu1=(float)dx1/dh1;
				double dyu1=(float)dy1/dh1;
				head.sx = p3[0] + (int)(10*dxu1);
				head.sy = p3[1] + (int)(10*dyu1);
				
				// Always the destination...
				head.ex = p3[0];
				head.ey = p3[1];
				head.compute();
				
				// Compute tail location & direction...
				double dx2 = (double)p1[0]-o[0];
				double dy2 = (double)p1[1]-o[1];
				double dh2 = Math.hypot(dx2, dy2);
				double dxu2 =(float)dx2/dh2;
				double dyu2 =(float)dy2/dh2;
				tail.sx = o[0] + (int)(10*dxu2);
				tail.sy = o[1] + (int)(10*dyu2);
				
				// Always the Origin
				tail.ex = o[0];
				tail.ey = o[1];
				tail.compute();
			}else{
				// Point - point
				path.lineTo(absBounds.left, absBounds.top);
				drawPath.set(path);
			}
			
			// Emptying the cache makes the next getBounds recompute from the new path.
			boundsCache.setEmpty();
			// dirty is cleared only here. A hidden link keeps dirty set and is recomputed on every
			// draw.
			dirty = false;
		}else{
			// While hidden, both paths are emptied, so draw skips the line and the arrows.
			path.reset();
			drawPath.reset();
		}
	}
	
	/**
	 * Get the bounds, can be slow!
	 */
	public Rect getBounds() {
		// An empty rect means "not computed". A path whose real bounds are empty is recomputed on
		// every call.
		if(!boundsCache.isEmpty())
			return boundsCache;
		
		// Slow as anything, but necessary to get an accurate bounds.
		RectF bounds1 = new RectF();
		Rect bounds2 = new Rect();
		path.computeBounds(bounds1, true);
		bounds1.round(bounds2);
		
		// Takes a region of the path, clipped to its rough bounds, to get the real bounds.
		Region reg = new Region();
		// The clip is the rounded float bounds of the path. The region's bounds then give the
		// pixel extent actually covered.
		reg.setPath(getPath(), new Region(bounds2.left,bounds2.top,bounds2.right,bounds2.bottom));
		boundsCache = reg.getBounds();
		return boundsCache;
	}
	
	@Override
	public void draw(Canvas cv) {
		if(dirty)
			computePath();
		if(!drawPath.isEmpty()) {
			cv.drawPath(drawPath, mPaint);
			
			// Arrow styles are matched case-insensitively against "default". The head also needs a
			// destination node.
			if(link.getDestinationNode() != null && link.endArrow.toLowerCase().equals("default")) 
				head.draw(cv);
			if(link.startArrow.toLowerCase().equals("default"))
				tail.draw(cv);
		}
	}

	public Path getPath() {
		return path;
	}
}
