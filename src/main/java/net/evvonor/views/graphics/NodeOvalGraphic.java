/*
 * Draws a node as an oval made of two shapes: a filled inner area with a gradient and optional
 * shadow, and a white-stroked outline whose shader turns to an orange gradient while the node is
 * selected. applyStyle sets up the paints and applyBounds sizes the drawables, while resize
 * derives the minimum size from the text and icon before the superclass lays out. draw either
 * renders straight to the target canvas or blits a cached bitmap of the node at its absolute
 * position. Entry and exit points sit halfway down the node's left or right edge, shifted by the
 * dock layout's absolute rectangle.
 */
package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.NodeStyle;

/**
 * The oval graphic, which has a circular design and is designed to visually
 * be of a different class than all other nodes (master, text nodes)
 */
public class NodeOvalGraphic extends NodeGraphic implements INodeGraphic {
	public final static int ID = 2;
	
	private ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
	/**
	 * mHaloOval is styled and bounded here, but render() never draws it.
	 */
	private ShapeDrawable mHaloOval = new ShapeDrawable(new OvalShape());
	private ShapeDrawable mArea = new ShapeDrawable(new OvalShape());
	
	private Shader makeLinear() {
		return new LinearGradient(0, 0, 30, 30,
				new int[] { node.style.colour, node.style.colour, node.style.colour}, 
				  null, Shader.TileMode.CLAMP);
	}
	
	private Shader selectedLinear() {
		return new LinearGradient(0, 0, 50, 50,
				new int[] { 
						0xFFFF7632, 
						0xFFFF7632, 
						0xFFFFA67C, }, 
				  null, Shader.TileMode.CLAMP);
	}
	
	private Shader innerGradient() {
		return new LinearGradient(0, 0, 0, 100,
				new int[] { 
						App.highlight(node.mapStyle.bgColour, 1), 
						App.highlight(node.style.colour, 2),
						App.highlight(node.style.colour, 1), }, 
				  null, Shader.TileMode.CLAMP);
	}
	
	/**
	 * @return The point at the side of the oval where a line from another node enters
	 */
	@Override
	public Rect getEntryPoint(NodeModel fromNode) {
		 // When the dock's direction is negative the line enters on the right edge, otherwise on
		 // the left. For example, bounds left 10, right 90, top 0, height 40 and absIRect at (100,
		 // 200) with direction -1 give the point (190, 220). The zero-size Rect serves as a point.
		 return node.dock.direction < 0 ?
					new Rect(node.bounds.right + node.dock.layout.absIRect.left, 
							node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() /2, 
							0, 0) :
					new Rect(node.bounds.left + node.dock.layout.absIRect.left, 
							node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() /2, 
							0, 0);
	}

	@Override
	public Rect getExitPoint(DockModel dock) {
		// With no dock the offsets stay 0, so the point stays in the node's own coordinates.
		int dx = 0; 
		int dy = 0;
		if(node.dock != null) {
			dx = node.dock.layout.absIRect.left;
			dy = node.dock.layout.absIRect.top;
		} 
		// A negative direction leaves from the left edge plus one pixel; otherwise it leaves from
		// the right edge.
		return dock.direction < 0 ?
				new Rect(node.bounds.left + 1 + dx, node.bounds.top + dy + node.bounds.height() /2, 0, 0) :
				new Rect(node.bounds.right + dx, node.bounds.top + dy + node.bounds.height() /2, 0, 0);
	}
	
	/**
	 * Sizes the oval with extra room around the text and icon
	 */
	public void resize() {
		// The text (and icon) bounds are measured first so that the minimum size below uses
		// current sizes.
		textGraphic.caleRect();
		int width = 0; 
		int height = 0;
		if(iconGraphic != null) {
			iconGraphic.caleRect();
			width = iconGraphic.bounds.width();
			height = iconGraphic.bounds.height();
		}
		// The minimum width is text width, padding on both sides, SHADOW_GAP, icon width and 12dp
		// of extra room for the curve; the height follows the same rule with 7dp.
		MIN_WIDTH = (textGraphic.bounds.width() + (PADDING * 2) + SHADOW_GAP + width + App.dpiScale(12));
		MIN_HEIGHT = (textGraphic.bounds.height() + (PADDING * 2) + SHADOW_GAP + height + App.dpiScale(7));
		
		// Runs after MIN_WIDTH and MIN_HEIGHT are set so the superclass sizes the node with them.
		super.resize();
	}
	
	public static String getTitle() { return "Basic".toLowerCase(); }

	@Override
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		
		mHaloOval.getPaint().setColor(Color.WHITE);
		
		mDrawable.getPaint().setShader(makeLinear());
		
		mDrawable.getPaint().setStyle(Paint.Style.STROKE);
		mDrawable.getPaint().setStrokeWidth(2.0f);
		mDrawable.getPaint().setColor(Color.WHITE);
		
		mArea.getPaint().setStyle(Paint.Style.FILL);
		mArea.getPaint().setShader(innerGradient());
		
		// Apply it on all docks..
		for(DockModel nDock : node.allDocks) {
			if(nDock.graphic != null) nDock.graphic.applyStyle();
		}
		
		mArea.getPaint().setShader(innerGradient());
		mArea.getPaint().setAlpha(255);
		
		if(node.state == NodeState.SELECTED) {
			mDrawable.getPaint().setShader(selectedLinear());
		} else {
			mDrawable.getPaint().setShader(makeLinear());
		}
		// A dragged node's outline is drawn at half opacity, 128 of 255.
		if(node.state == NodeState.DRAGGED) {
			mDrawable.getPaint().setAlpha(128);
		} else {
			mDrawable.getPaint().setAlpha(255);
		}
		
		if(mHaloOval != null) {
			mHaloOval.getPaint().setColor(node.mapStyle.bgColour);
			mHaloOval.getPaint().setAntiAlias(true);
		}
		
		// Subtracting 0x88000000 lowers the alpha byte, so an opaque 0xFFFFFFFF background gives
		// the shadow colour 0x77FFFFFF.
		int shadowColour = node.mapStyle.bgColour - 0x88000000;
		if (node.mapStyle.doShadow) mArea.getPaint().setShadowLayer(1.0f, App.SHADOW_BORDER, App.SHADOW_BORDER, shadowColour);
		else mArea.getPaint().setShadowLayer(1.0f, 0.0f, 0.0f, shadowColour);
	}
	
	@Override
	public void applyBounds() {
		super.applyBounds();
		mDrawable.setBounds(node.bounds);
		mArea.setBounds(node.bounds);
		if(mHaloOval != null) {
			Rect haloBounds = new Rect(node.bounds);
			// The halo grows one pixel left and right and two up and down, so an 80x40 node gets
			// an 82x44 halo.
			haloBounds.left = haloBounds.left-1; haloBounds.top = haloBounds.top - 2;
			haloBounds.right = haloBounds.right+1; haloBounds.bottom = haloBounds.bottom + 2;
			mHaloOval.setBounds(haloBounds);
		}
	}
	
	public NodeOvalGraphic(NodeModel node) {
		super(node, 2);
		this.node = node;
		MIN_HEIGHT = App.dpiScale(20);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Memory save
		if(node.mapStyle.noCache) {
			render(canvas, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
		} else if(cache.getBitmap() == null || cache.valid == false || (cache.scale != node.mapStyle.scale && !node.mapStyle.fastScale)) {
			// The cache is rebuilt when it has no bitmap, is marked invalid, or was drawn at
			// another scale while fast scaling is off; it is then marked valid.
			drawCache(node.mapStyle.scale);
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
			cache.valid = true;
		} else {
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
		}
	}
	
	public void drawCache(float scale) {
		super.drawCache(scale);
		// Each side gets SHADOW_BORDER + 1 extra pixels, so the offset shadow fits inside the
		// bitmap.
		cache.setBitmap(Bitmap.createBitmap(
				App.scale(node.bounds.width() + App.SHADOW_BORDER + 1, node.mapStyle.scale), 
				App.scale(node.bounds.height() + App.SHADOW_BORDER + 1, node.mapStyle.scale), Bitmap.Config.ARGB_8888));
		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		// The scale is wrapped in save/restore so render can work in unscaled node units and the
		// cache canvas is left unscaled afterwards.
		cache.canvas.save();
		cache.canvas.scale(scale, scale);		
		render(cache.canvas, scale, 0, 0);
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	public void render(Canvas canvas, float scale, int x, int y) {
		Rect tRect = new Rect(node.bounds);
		// The origin moves one pixel in, so the oval and its outline start inside the cached
		// bitmap's top-left edge.
		++x; ++y;
		tRect.offsetTo(x, y);
		
		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);
		mArea.draw(canvas);
		mDrawable.draw(canvas);
		
		if(iconGraphic != null) {
			// The icon is placed just left of the text, aligned to the top of the node.
			iconGraphic.bounds.offsetTo(textGraphic.bounds.left + x - iconGraphic.bounds.width(), y);
			iconGraphic.draw(canvas);
		}
		
		textGraphic.absBounds.offsetTo(textGraphic.bounds.left + x, textGraphic.bounds.top + y);
		textGraphic.draw(canvas, null);
		
		if(node.getTask() != null) {
			// The task graphic is left-aligned with the text and starts below it, at text bottom
			// plus one text height plus 1.5 line spacings.
			node.getTask().getTaskGraphic().bounds.offsetTo(
					textGraphic.absBounds.left, 
					textGraphic.absBounds.bottom + textGraphic.bounds.height() + (int)(TextGraphic.MULTILINE_SPACING * 1.5));
			node.getTask().getTaskGraphic().draw(canvas, null);
		}
		
		// State 3 floods the node's area with translucent yellow.
		if (node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00 /* AARRGGBB */);
			canvas.restore();
		}
	}
}
