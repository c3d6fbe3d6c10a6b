package net.evvonor.views.graphics;

import android.graphics.Rect;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

/**
 * This class is used as a basis for all node graphic classes.
 */
public class NodeGraphic extends Graphic{

	/** Padding within node. (Constants adjusted for HDPI) */
	public int PADDING = App.dpiScale(10);
	/**
	 * These sizes are instance fields computed from the dpi scale when each graphic is created.
	 */
	public int SHADOW_GAP = App.dpiScale(4); // extra space around the shadow
	public int MIN_WIDTH = App.dpiScale(50);
	public int MIN_HEIGHT = App.dpiScale(10);
	public int VSPACING = App.dpiScale(20);
	
	/** Position offsets to make the text centered. */
	private int cx = 0, cy =0;

	/** Attach the icon graphic model. */
	public IconGraphic iconGraphic;
	
	/** Attach TextGraphic model, this is the text within the node. */
	public TextGraphic textGraphic;
	
	/** The NodeModel for this graphic. */
	public NodeModel node;
	
	public boolean sDockFlag = false;

	/**
	 * Creates a new node graphic drawer, for the given node.
	 * @param node
	 */
  public NodeGraphic(NodeModel node, int ID) {
  	node.style.graphic = ID;
  	iconGraphic = new IconGraphic(node);
		textGraphic = new TextGraphic(node);
		// A new graphic starts with its cache marked valid, although no bitmap exists yet.
		cache.valid = true;
  }

  public DockModel getDock(NodeModel n) {
  	return null;
  }
	
	public Rect getExitPoint(DockModel d) {
		return null;
	}

	/**
	 * Applies the style to the graphic.
	 */
	public void applyStyle(NodeStyle newStyle) {
		invalidate();
		textGraphic.applyStyle(newStyle);
	}
	
	/**
	 * Updates the node for new text / icons / etc.
	 */
	public void resize() {
		int tWidth=0, tHeight=0, iWidth=0, iHeight=0, nWidth=0, nHeight=0;
		invalidate();
		textGraphic.caleRect();
		
		if (node.getTask() != null) {
			node.getTask().getTaskGraphic().calcRect();
			tWidth = node.getTask().getTaskGraphic().bounds.width();
			tHeight = node.getTask().getTaskGraphic().bounds.height();
			// cx and cy are half the task size. applyBounds subtracts them to shift the text and
			// icon so the task fits beside them.
			cx = tWidth/2; // Center the text within
			cy = (int)((tHeight + TextGraphic.MULTILINE_SPACING*1.5)/2);
		} else {
			cx = 0;
			cy = 0;
		}
		
		// Make sure we have an iconGrapic to get dimensions....
		if (node.style.icons != null)
			initIconGraphic();
		if (iconGraphic != null) {
			iconGraphic.caleRect();
			iWidth = iconGraphic.bounds.width();
			iHeight = iconGraphic.bounds.height();
		}
		
		// Generate the new bounds..
		nWidth = textGraphic.bounds.width() + PADDING*2 + SHADOW_GAP + iWidth + tWidth;
		if(nWidth < MIN_WIDTH)
			nWidth=MIN_WIDTH;
		nHeight = textGraphic.bounds.height() + PADDING*2 + SHADOW_GAP + iHeight + tHeight;
		if(nHeight < MIN_HEIGHT)
			nHeight=MIN_HEIGHT;
		
		// Only right and bottom move, so the node grows from its top-left corner.
		node.bounds.right = node.bounds.left + nWidth;
		node.bounds.bottom = node.bounds.top + nHeight;
		
		// applyBounds must follow the size update because it centres against node.bounds.
		applyBounds();
	}
	
	/**
	 * Create the iconGraphic objects with the node data.
	 */
	public void initIconGraphic() {
		if(iconGraphic == null)
			iconGraphic = new IconGraphic(node);
	}
	
	/**
	 * Mark the cache invalid, along with the docks of the node.
	 */
	public void invalidate() {
		cache.valid = false;
		if(node.dock != null)
			node.dock.invalidate();
		if(node.pDock != null)
			node.pDock.invalidate();
	}
	
	public void clearCache() {
		cache.clear(); // (hard)
	}
		
	/**
	 * Apply the current text and icon coordinates.
	 */
	public void doApplyBounds() {
		applyBounds();
	}
	protected void applyBounds() {
		int extra = 0;
		
		if(iconGraphic != null)
			extra=iconGraphic.bounds.width();
		
		// dx centres the icon plus the text horizontally, less cx. For example, node 100, text 40,
		// icon 20 and cx 0 give dx=20.
		int dx = (new Integer(-cx + node.bounds.width() - textGraphic.bounds.width() - extra)).intValue()/2;
		// This reduces to (node height - text height)/2 - cy, which centres the text vertically.
		int dy = (new Integer(-cy + textGraphic.bounds.height() + ((node.bounds.height() - textGraphic.bounds.height()))/2 - textGraphic.bounds.height()));
	
		if(iconGraphic != null) {
			iconGraphic.bounds.offsetTo(0,0);
			iconGraphic.bounds.offset(dx, dy);
		}

		// The text starts right after the icon's width.
		dx += extra;			
		textGraphic.bounds.offsetTo(0,0);
		textGraphic.bounds.offset(dx, dy);
		
		// Reset the bounds also...
		for(DockModel dock : node.allDocks)
			if(dock != null)
				dock.bounds.offsetTo(0,0);
	}
	
	
	/**
	 * Checks that the bounds have a positive size.
	 * @param bounds
	 * @return bool
	 */
	public boolean drawSafe(Rect bounds) {
		if(bounds.width() <= 0 || bounds.height() <= 0)
			return false;
		return true;
	}

	/** 
	 * Reset the cache for the given scale.
	 */
	public void drawCache(float scale) {
		cache.clear();
		cache.scale = scale;
	  // The cleared cache is marked valid at this scale before subclasses render into it.
	  cache.valid = true;
	}
}
