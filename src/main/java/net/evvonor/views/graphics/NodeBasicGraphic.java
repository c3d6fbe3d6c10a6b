package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.NodeStyle;

/**
 * Class (Graphic) used for drawing a basic node on the canvas.
 */
public class NodeBasicGraphic extends NodeGraphic implements INodeGraphic {
	
	/** ID of this type of graphic. */
	public static final int ID = 0;
	
	/** Paint used for the outside. (customizable) */
	private Shader sOuter;
	
	/** Paint used for the selected state. (customiable) */
	private Shader sSelected;
	
	/** This is the outer-most colour of the node, if the node has a border. */
	private ShapeDrawable mDrawable;
	
	/** The internal, filled in part of the node, painted with the inner gradient. */
	private ShapeDrawable mArea;

	/** Default paints. */
	public Paint mPaint;
	public Paint mPaint2;

	/**
	 * Makes a diagonal linear gradient for the normal outer colour.
	 */
	private Shader makeOuterGradient() {
		return new LinearGradient(0, 0,
										 30,
										 30,
										 new int[] { node.style.colour, node.style.colour, node.style.colour },
										 null,
										 Shader.TileMode.CLAMP);
	}
	
	/**
	 * Makes a basic linear gradient for the selected outer colour.
	 */
	private Shader makeSelectedGradient() {
    return new LinearGradient(0, 0, 
    										 50,
    										 50,
    										 new int[] {0xFFFF7632, 0xFFFF7632, 0xFFFFA67C},
    										 null, Shader.TileMode.CLAMP);
	}
	
	/**
	 * Makes a subtle gradient for the inside portion of the node. Uses the highlight functions in app.java
	 * @return shader for the paints.
	 */
	private Shader makeInnerGradient() {
		return new LinearGradient(0, 0,
				   										0,
				   										100,
				   										new int[] {App.highlight(node.mapStyle.bgColour, 2),
				   															 App.highlight(node.style.colour, 1),
				   															 App.highlight(node.style.colour, 1)},
				   										null,
				   										Shader.TileMode.CLAMP);
	}
	
	/**
	 * Get the various "entry" points.
	 */
	public Rect getEntryPoint(NodeModel n) {
		// A node in state 2 is entered at the top-left of its absolute bounds, as a zero-size rect
		// used only as a point.
		if(node.state == NodeState.DRAGGED)
			return new Rect(node.absBounds.left,node.absBounds.top,0,0);
		
		Rect newRect = null;
		// Negative dock direction means links enter at the right edge, otherwise the left edge.
		// Either way they enter at vertical middle, shifted into the dock layout's absolute
		// coordinates.
		if(node.dock.direction < 0)
			newRect = new Rect(node.bounds.right + node.dock.layout.absIRect.left, 
												 node.bounds.top + node.dock.layout.absIRect.top + node.bounds.height()/2, 0, 0);
		else
			newRect = new Rect(node.bounds.left + node.dock.layout.absIRect.left, 
												 node.bounds.top + node.dock.layout.absIRect.top + node.bounds.height()/2, 0, 0);
		return newRect;
	}

	public Rect getExitPoint(DockModel d) {
		int dx = 0;
		int dy = 0;
		
		// Without a dock the exit point stays in the node's own coordinates.
		if(node.dock != null){
			dx=node.dock.layout.absIRect.left;
			dy=node.dock.layout.absIRect.top;
		}
		
		Rect newRect = null;
		// Negative direction exits one pixel inside the left edge, otherwise at the right edge, at
		// vertical middle.
		if(d.direction < 0)
			newRect = new Rect(node.bounds.left + 1 + dx, node.bounds.top + dy + node.bounds.height()/2, 0, 0);
		else
			newRect = new Rect(node.bounds.right + dx, node.bounds.top + dy + node.bounds.height()/2, 0, 0);
		return newRect;
	}

	public static String getTitle() {
		return "Basic".toLowerCase();
	}
	
	@Override
	public void applyStyle(NodeStyle newStyle) {
		super.applyStyle(newStyle);
		// The outer shaders are rebuilt on every style change because they capture the current
		// style colour.
		sOuter = makeOuterGradient();
		sSelected = makeSelectedGradient();
		for(DockModel nDock : node.allDocks)
			if(nDock.graphic != null)
				nDock.graphic.applyStyle();
		// This relies on the constructor having already created mArea and mDrawable.
		mArea.getPaint().setShader(makeInnerGradient());
		
		// Outer shader depends on the selection state.
		if(node.state == NodeState.SELECTED)
			mDrawable.getPaint().setShader(sSelected);
		else
			mDrawable.getPaint().setShader(sOuter);
		
		// Setup the node opacity if it's hidden. Not sure if this should be here.
		if(node.state == NodeState.DRAGGED)
			mDrawable.getPaint().setAlpha(128);
		else
			mDrawable.getPaint().setAlpha(255);
		
		// Shadow color for the node.
		int sColor = node.mapStyle.bgColour - 0x88000000;
		
		// Does this style have shadows?
		if(node.mapStyle.doShadow)
			mArea.getPaint().setShadowLayer(1, App.SHADOW_BORDER, App.SHADOW_BORDER, sColor);
		else
			mArea.getPaint().setShadowLayer(0, 0, 0, sColor);
	}
	
	@Override
	public void applyBounds() {
		super.applyBounds();
		mArea.setBounds(node.absBounds);
		mDrawable.setBounds(node.absBounds);
	}
	
  public NodeBasicGraphic(NodeModel node) {
  	super(node, ID);
  	this.node = node;
  	float [] inner = new float[8];
  	float [] outer = new float[8];
  	
  	// Initialize the shape & bounds
		int InnerDim = 16;
		int dim = 2;
  	// The border ring is dim wide on every side. The inner corner radius is reduced by 2*dim so
  	// the ring keeps an even width: for example 16 outer and 12 inner before dpi scaling.
  	RectF inset = new RectF(App.dpiScale(dim), App.dpiScale(dim), App.dpiScale(dim), App.dpiScale(dim));
  	
		for (int i = 0; i < 8; ++i) {
			outer[i] = App.dpiScale(InnerDim);
			inner[i] = App.dpiScale(InnerDim - dim*2);
		}

		// The border shape (outside).
		mDrawable = new ShapeDrawable(new RoundRectShape(outer, inset, inner));
		
		// The filled inner area of the node.
		mArea = new ShapeDrawable(new RoundRectShape(outer, null, null));				
		mArea.getPaint().setStyle(Paint.Style.FILL);
		
		// Set the default colors for the drawables.
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setColor(0xffffffff);
		
		// Default Paints.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(16);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(0x4433FF33);
		mPaint.setStyle(Paint.Style.FILL);

		mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setTextSize(16);
		mPaint2.setTypeface(Typeface.DEFAULT);	
		mPaint2.setColor(0x44FF3333);
		mPaint2.setStyle(Paint.Style.STROKE);
	}
  
  /**
   * Draws the node, directly or through the bitmap cache.
   */
  @Override
  public void draw(Canvas cv) {
  	// noCache draws straight to the canvas. Otherwise the bitmap is reused only when valid and at
  	// the same scale. With fastScale a bitmap made at another scale is drawn as is.
  	if(node.mapStyle.noCache)
  		render(cv, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
  	else if(cache.getBitmap() != null && cache.valid && (cache.scale == node.mapStyle.scale || node.mapStyle.fastScale))
  		cv.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
  	else {
  		drawCache(node.mapStyle.scale);
  		if(cache.getBitmap() != null){
  			cv.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
  			// valid is set only once a bitmap exists. After a failed allocation, every draw
  			// retries drawCache.
  			cache.valid = true;
  		}
  	}
  }

  /**
   * Generate a cache of the node, used when node isn't dirty.
   */
	@Override
	public void drawCache(float scale) {
		super.drawCache(scale);
		
		// Make the bitmap with a little more room for extra shadows...
		try {
			cache.setBitmap(Bitmap.createBitmap(App.scale(node.bounds.width()+App.SHADOW_BORDER+1, scale),
		              																  App.scale(node.bounds.height()+App.SHADOW_BORDER+1, scale),
		              																  Bitmap.Config.ARGB_8888));
		}catch (java.lang.OutOfMemoryError e) {
			// Fast scale it, and Stop caching...
			node.mapStyle.memoryPanic = true;
			cache.setBitmap(null);
			return;
		}
    // The bitmap density is scaled along with its pixel size.
    cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));		
		cache.canvas.setBitmap(cache.getBitmap());
		
		// Push the canvas, and scale it!
		cache.canvas.save();
		// The canvas is scaled inside save/restore, so later use of the cache canvas starts
		// unscaled.
		cache.canvas.scale(scale, scale);
		
		// Inner content!
		render(cache.canvas, scale, 0, 0);
		
		// Return canvas to original state.
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	/**
	 * Render the node to a canvas. Used when drawing cache!
	 * All positioning is relative to the given coords.
	 */
	@Override
	public void render(Canvas cv, float scale, int ax, int ay) {
		// Rendering uses a copy of the bounds moved to ax,ay, so node.bounds stays unchanged. The
		// drawables' bounds are overwritten, and applyBounds resets them.
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(ax,ay);

		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);
		
		mArea.draw(cv);
		mDrawable.draw(cv);

		if (iconGraphic != null) {
			// The icon is placed directly left of the text, at the top of the render origin.
			iconGraphic.bounds.offsetTo(textGraphic.bounds.left+ax-iconGraphic.bounds.width(),ay);
			iconGraphic.draw(cv);
		}
		
		textGraphic.absBounds.offsetTo(textGraphic.bounds.left+ax, textGraphic.bounds.top+ay);
		textGraphic.draw(cv, null);

		if (node.getTask() != null) {
			// The task graphic goes below the text, one text height plus 1.5 line spacings under
			// its bottom.
			node.getTask().getTaskGraphic()
					.bounds.offsetTo(textGraphic.absBounds.left,
							textGraphic.absBounds.bottom + textGraphic.bounds.height() + (int)(TextGraphic.MULTILINE_SPACING*1.5));
			node.getTask().getTaskGraphic().draw(cv, null);
		}
		
		// X out node..
		if(node.state == NodeState.HIGHLIGHT) {
			cv.save();
			cv.clipRect(tRect);
			cv.drawColor(0x77FFFF00);
			cv.restore();
		}
	}
}
