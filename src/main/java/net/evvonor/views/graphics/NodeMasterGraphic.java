package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.NodeStyle;

/**
 * Master node graphic: a rounded border ring drawn over a filled, shadowed inner area, rendered
 * either straight to the map canvas or through a cached bitmap.
 */
public class NodeMasterGraphic extends NodeGraphic implements INodeGraphic {
	public final static int ID = 1;
	
	/**
	 * A background gradient
	 */
	private Shader sOuter;
	
	/** 
	 * The selection gradient
	 */
	private Shader sSelected;
	
	/**
	 * Our drawable (the rounded border shape)
	 */
	private ShapeDrawable mDrawable;
	
	/**
	 * The filled inner area of the node, which also carries the shadow
	 */
	private ShapeDrawable mArea;
	
	/**
	 * All three stops are the node colour, so this "gradient" paints a flat fill; the 0..50 span
	 * only matters once the stops differ.
	 */
	private Shader makeOuterGradient() {
		return new LinearGradient(0, 0, 50, 50,
				new int[] { 
						node.style.colour, 
						node.style.colour, 
						node.style.colour,}, 
				  null, Shader.TileMode.CLAMP);
	}
	
	private Shader makeSelectedGradient() {
		return new LinearGradient(0, 0, 50, 50,
				new int[] { 
						0xFFFF7632, 
						0xFFFF7632, 
						0xFFFFA67C, }, 
				  null, Shader.TileMode.CLAMP);
	}
	
	/**
	 * Runs top to bottom over 100 units from a map background tint into the node colour; with
	 * CLAMP, anything below y=100 keeps the last stop.
	 */
	private Shader makeInnerGradient() {
		return new LinearGradient(0, 0, 0, 100,
				new int[] { 
						App.highlight(node.mapStyle.bgColour, 1), 
						App.highlight(node.style.colour, 2),
						App.highlight(node.style.colour, 1), }, 
				  null, Shader.TileMode.CLAMP);
	}
	
	/**
	 * @return The point where a line from another node enters this one
	 */
	public Rect getEntryPoint(NodeModel fromNode) {
		// A negative dock direction means the line arrives from the right side, so the entry sits
		// on the right edge; both cases take the vertical middle of the node, shifted by the dock
		// layout origin.
		return node.dock.direction < 0 ?
				new Rect(node.bounds.right + node.dock.layout.absIRect.left, 
						node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() /2, 
						0, 0) :
				new Rect(node.bounds.left + node.dock.layout.absIRect.left, 
						node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() /2, 
						0, 0);
	}
	
	/**
	 * @return A rectangle point based on this docking model
	 */
	public Rect getExitPoint(DockModel dock) {
		// When the node has no dock, its bounds are used as absolute, with no layout offset.
		int dx = 0; 
		int dy = 0;
		if(node.dock != null) {
			dx = node.dock.layout.absIRect.left;
			dy = node.dock.layout.absIRect.top;
		} 
		// The left exit is pushed one pixel inward so the line starts inside the border rather
		// than on its outer edge.
		return dock.direction < 0 ?
				new Rect(node.bounds.left + 1 + dx, node.bounds.top + dy + node.bounds.height() /2, 0, 0) :
				new Rect(node.bounds.right + dx, node.bounds.top + dy + node.bounds.height() /2, 0, 0);
	}
	
	/**
	 * Applies the node bounds to the drawables
	 */
	public void applyBounds() {
		// Both drawables must track node.bounds, although render() rebounds them again for each
		// draw at its own offset.
		super.applyBounds();
		mDrawable.setBounds(node.bounds);
		mArea.setBounds(node.bounds);
	}
	
	/**
	 * Apply a style to this node
	 */
	@Override
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		
		// The gradients read node.style, so they are rebuilt after super.applyStyle() has set the
		// new style.
		sOuter = makeOuterGradient();
		sSelected = makeSelectedGradient();
		
		// Apply it on all docks..
		for(DockModel nDock : node.allDocks) {
			// Docks hold their own graphics, which are restyled so that connecting lines follow
			// the node style.
			if(nDock.graphic != null) nDock.graphic.applyStyle();
		}
		
		mArea.getPaint().setShader(makeInnerGradient());
		
		// State 1 is drawn with the selection gradient; any other state uses the node colour.
		if (node.state == NodeState.SELECTED) { 
			mDrawable.getPaint().setShader(sSelected);
		}  else mDrawable.getPaint().setShader(sOuter);
		
		// The shadow colour is the map background; with shadows off, a zero offset keeps the layer
		// but leaves it hidden under the shape.
		if (node.mapStyle.doShadow) mArea.getPaint().setShadowLayer(1.0f, App.SHADOW_BORDER, App.SHADOW_BORDER, node.mapStyle.bgColour);
		else mArea.getPaint().setShadowLayer(1.0f, 0.0f, 0.0f, node.mapStyle.bgColour);
	}
	
	/**
	 * @return A Nice name for this graphic
	 */
	public static String getTitle() { return "Master".toLowerCase(); }
	
	/**
	 * The field order matters: node must be set before any style method reads node.style.
	 */
	public NodeMasterGraphic(NodeModel node) {
		super(node, 1);
		this.node = node;
		
		PADDING = App.dpiScale(15);
		
		int outerCurve = App.dpiScale(16);
		int insetCurve = App.dpiScale(3);
		int innerCurve = App.dpiScale(12);
		
		// Eight values, one x/y radius pair per corner, give equal rounding on all four corners.
		float[] outerR = new float[] {  outerCurve,outerCurve,
						outerCurve,outerCurve,
						outerCurve,outerCurve,
						outerCurve,outerCurve };
		// Padding between outer and inner
		RectF inset = new RectF(insetCurve,insetCurve,insetCurve,insetCurve);
		
		float[] innerR = new float[] { innerCurve,innerCurve,
				innerCurve,innerCurve,
				innerCurve,innerCurve,
				innerCurve,innerCurve };
		
		// The inset with inner radii cuts a hole, so mDrawable draws only a ring insetCurve wide
		// over mArea.
		mDrawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setColor(Color.WHITE);
		
		// A solid rounded rectangle with the same outer radii fills the hole left by the ring.
		mArea = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		mArea.getPaint().setStyle(Paint.Style.FILL);
	}

	/**
	 * Draw via canvas
	 */
	@Override
	public void draw(Canvas canvas) {
		// Memory save
		if(node.mapStyle.noCache) {
			// With noCache set, each frame is drawn straight to the canvas and no bitmap is kept.
			render(canvas, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
		} else if(cache.getBitmap() == null || cache.valid == false || (cache.scale != node.mapStyle.scale && !node.mapStyle.fastScale)) {
			// The cache is rebuilt when it is missing, flagged invalid, or at the wrong scale,
			// unless fastScale allows a stale scale to be reused.
			drawCache(node.mapStyle.scale);
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
			cache.valid = true;
		} else {
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
		}
	}

	/**
	 * Update the canvas, changing to the scale passed.
	 */
	@Override
	public void drawCache(float scale) {
		super.drawCache(scale);
		// The bitmap is widened by SHADOW_BORDER+1 so an offset shadow is not clipped; e.g. a
		// 100-wide node at scale 2 gives roughly (100+border+1)*2 pixels.
		cache.setBitmap(Bitmap.createBitmap(
				App.scale(node.bounds.width() + App.SHADOW_BORDER + 1, scale), 
				App.scale(node.bounds.height() + App.SHADOW_BORDER + 1, scale), Bitmap.Config.ARGB_8888));
		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		cache.canvas.save();
		// The scale is undone by restore(), so later drawing on cache.canvas is not scaled twice.
		cache.canvas.scale(scale, scale);		
		render(cache.canvas, scale, 0, 0);
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	/**
	 * Render the canvas to the interval x/y.
	 * By specifying different x/y we can render the canvas to another cache at a different scale, for example.. 
	 */
	public void render(Canvas canvas, float scale, int x, int y) {
		// The shape is drawn from a copy moved to (x,y), leaving node.bounds untouched; (0,0) is
		// used when rendering into the cache.
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(x, y);		
		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);
		mArea.draw(canvas);
		mDrawable.draw(canvas);
		
		
		if(iconGraphic != null) {
			// The icon sits just left of the text, at the top of the node.
			iconGraphic.bounds.offsetTo(textGraphic.bounds.left + x - iconGraphic.bounds.width(), y);
			iconGraphic.draw(canvas);
		}
				
		textGraphic.absBounds.offsetTo(textGraphic.bounds.left + x, textGraphic.bounds.top + y);
		textGraphic.draw(canvas, null);
		
		if(node.getTask() != null) {
			// The task block is placed below the text, about one text height plus 1.5 line
			// spacings down from its bottom.
			node.getTask().getTaskGraphic().bounds.offsetTo(
					textGraphic.absBounds.left, 
					textGraphic.absBounds.bottom + textGraphic.bounds.height() + (int)(TextGraphic.MULTILINE_SPACING * 1.5));
			node.getTask().getTaskGraphic().draw(canvas, null);
		}
		
		// State 3 tints the node area with translucent yellow, clipped to the node rectangle so
		// the rest of the target canvas is left as it is.
		if (node.state == NodeState.HIGHLIGHT) { canvas.save(); canvas.clipRect(tRect); canvas.drawColor(0x77FFFF00 /* AARRGGBB */); canvas.restore(); }
	}
}
