package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.NodeStyle;

/**
 * A text graphic, is for a light weight node: the text
 * is drawn with a single line underneath it.
 */
public class NodeTextGraphic extends NodeGraphic implements INodeGraphic {
	/**
	 * A text node draws no shape, only an underline with text above it.
	 */
	public final static int ID = 3;
		
	/**
	 * The paint for the line under the text
	 */
	private Paint mPaint;
	
	/**
	 * The background paint, in the map background colour
	 */
	private Paint bgPaint;
	
	/**
	 * @return A Nice name for this graphic
	 */
	public static String getTitle() { return "Text".toLowerCase(); }
	
	/**
	 * @return a point at the edge of 
	 * the node where we point to a secondary 
	 * node.. 
	 */
	public Rect getExitPoint(DockModel dock) {
		// A dock to the left of this node means the exit is at the bottom-left corner, one pixel
		// up so the line meets the underline.
		if(dock.layout.absIRect.left < node.absBounds.left) {
			return new Rect(node.dock.layout.absIRect.left + node.bounds.left + 1, 
					node.dock.layout.absIRect.top + node.bounds.bottom - 1, 0, 0);
		} else {
			return new Rect(node.dock.layout.absIRect.left + node.bounds.right, 
					node.dock.layout.absIRect.top + node.bounds.bottom - 1, 0, 0);
		}
	}
	
	/**
	 * @return Returns the location where we point to another
	 * node. This is in relation to the current graphic
	 */
	public Rect getEntryPoint(NodeModel fromNode) {
		// A source node left of this node's layout enters at the bottom-left; otherwise at the far
		// right edge of the whole layout, not of the node.
		if( fromNode.absBounds.left < node.dock.layout.absIRect.left) {
			return new Rect(node.dock.layout.absIRect.left + node.bounds.left, 
					node.dock.layout.absIRect.top + node.bounds.bottom - 1, 0, 0);
		} else {
			return new Rect(node.dock.layout.absIRect.left + node.dock.layout.absIRect.width(), 
					node.dock.layout.absIRect.top + node.bounds.bottom - 1, 0, 0);
		}
	}
	
	public NodeTextGraphic(NodeModel node) {
		super(node, 3);
		MIN_HEIGHT = App.dpiScale(5);
		MIN_WIDTH = App.dpiScale(60);
		PADDING = App.dpiScale(4);
		VSPACING = App.dpiScale(12);
			
		this.node = node;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1.0f);		
		bgPaint = new Paint();
	}
	
	public void applyBounds() {
		super.applyBounds();
	}
	
	/**
	 * Apply the style, specifying colours, shadow and selection look.
	 */
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		
		mPaint.setColor(this.node.style.colour);
		
		// Apply it on all docks..
		for(DockModel nDock : this.node.allDocks) {
			if(nDock.graphic != null) nDock.graphic.applyStyle();
		}
		
		bgPaint.setColor(node.mapStyle.bgColour);
		
		// A shadow layer with zero radius and a transparent colour turns the underline shadow off.
		if(this.node.mapStyle.doShadow) mPaint.setShadowLayer(1.0f, App.SHADOW_BORDER, App.SHADOW_BORDER, 0x55797979);
		else mPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0x00000000);
		
		// When selected (state 1), the underline is drawn thicker and in orange.
		if (this.node.state == NodeState.SELECTED) { 
			mPaint.setColor(0xFFFF7632);
			mPaint.setStrokeWidth(3.0f);
		} else {
			mPaint.setColor(node.style.colour);
			mPaint.setStrokeWidth(1.0f);
		}
	}
	
	/**
	 * Draw the node on the canvas, from the cache when it is usable
	 */
	public void draw(Canvas canvas) {
		// Memory save
		if(node.mapStyle.noCache) {
			render(canvas, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
		} else if(cache.getBitmap() == null || cache.valid == false || (cache.scale != node.mapStyle.scale && !node.mapStyle.fastScale)) {
			drawCache(node.mapStyle.scale);
			// drawCache may leave no bitmap after running out of memory; then nothing is drawn and
			// the cache stays invalid, so the next draw retries.
			if(cache.getBitmap() != null) {
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
				cache.valid = true;
			} 
		} else {
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
		}
	}

	/**
	 * Update the canvas; on running out of memory the cache is dropped
	 * and the map style is flagged
	 */
	public void drawCache(float scale) {
		super.drawCache(scale);
		// When drawSafe rejects these bounds, the cache is cleared and the caller sees a null
		// bitmap.
		if(!super.drawSafe(node.bounds)) {
			super.clearCache();
			return;
		}
		
		try {
			// The width and the height both have a shadow margin here.
			cache.setBitmap(Bitmap.createBitmap(
				App.scale(node.bounds.width() + App.SHADOW_BORDER + 1, scale), 
				App.scale(node.bounds.height() + App.SHADOW_BORDER + 1, scale), Bitmap.Config.ARGB_8888));	
		} catch(java.lang.OutOfMemoryError ouch) {
			cache.setBitmap(null);
			// memoryPanic is raised so other code can respond; the bitmap is set to null so that
			// draw() skips it.
			node.mapStyle.memoryPanic = true;
			return;
		}
		
		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		cache.canvas.save();
		cache.canvas.scale(scale, scale);	
		render(cache.canvas, scale, 0, 0);
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	public void render(Canvas canvas, float scale, int x, int y) {
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(x, y);	
		
		// The underline sits on the last pixel row of the node height.
		canvas.drawLine(x, node.bounds.height() + y - 1, 
					node.bounds.width() + x, node.bounds.height() + y - 1, 
					mPaint);
		
		if(iconGraphic != null) {
			iconGraphic.bounds.offsetTo(textGraphic.bounds.left + x - iconGraphic.bounds.width(), y);
			iconGraphic.draw(canvas);
		}
		
		textGraphic.absBounds.offsetTo(textGraphic.bounds.left + x, textGraphic.bounds.top + y);
		textGraphic.draw(canvas, null);
		
		if(node.getTask() != null) {
			node.getTask().getTaskGraphic().bounds.offsetTo(
					textGraphic.absBounds.left, 
					textGraphic.absBounds.bottom + textGraphic.bounds.height() + (int)(TextGraphic.MULTILINE_SPACING * 1.5));
			node.getTask().getTaskGraphic().draw(canvas, null);
		}
		
		if (node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00);
			canvas.restore();
		}
	}
}
