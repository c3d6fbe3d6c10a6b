package net.evvonor.views.position;

import android.graphics.Rect;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

/**
 * Handles position of nodes and docks on a map
 */
public class Positioner implements IPosition {
	
	@Override
	public void position(NodeModel node, MapModel mapModel) {
		// Only a node with no dock copies bounds into absBounds; docked nodes keep whatever
		// absBounds they already hold.
		if (node.dock == null) {
			node.absBounds.set(node.bounds);
		}
		
		for (DockModel dock : node.allDocks) {
			// skip docks without joins
			if (dock != null && dock.joins != null) {
				// position each dock
				positionDock(dock, node.dock, mapModel.mapBounds);
				
				// position dock children
				if (!dock.collapsed) {
					// Children are positioned after their dock, so each recursive call sees the
					// dock's absIRect already set.
					for (NodeModel sNode : dock.joins.keySet()) {
						position(sNode, mapModel);
					}
				}
				
			}
		}
	}
	
	/**
	 * Places dock.layout.absIRect beside its node, offset from the parent dock when one exists,
	 * then derives displayERect and visibleRect and unions visibleRect into mapBounds, which only
	 * ever grows here.
	 */
	public static void positionDock(DockModel dock, DockModel pDock, Rect mapBounds) {
		if (dock.layout.iRect == null || dock.layout.absIRect == null) {
			dock.layout.initialise();
		}
		// move to origin
		dock.layout.absIRect.offsetTo(0, 0);
		
		// resize to correct size
		dock.layout.absIRect.right = dock.layout.iRect.width();
		dock.layout.absIRect.bottom = dock.layout.iRect.height();
		
		int hSpacing = App.dpiScale(50);
		if (dock.graphic != null) {
			// A graphic's own spacing replaces the scaled default of 50.
			hSpacing = dock.graphic.getHSpacing(null);
		}
		
		// position horizontally and vertically relative to the parent dock
		if (pDock != null) {
			// Non-negative direction places the dock to the right of the node, negative to the
			// left.
			if (dock.direction >= 0) {
				dock.layout.absIRect.offset(pDock.layout.absIRect.left + dock.node.bounds.width() + hSpacing, 0);
			}
			else {
				// Left side: start from the parent's right edge minus the node width, then step
				// back by the dock width plus spacing.
				dock.layout.absIRect.offset(pDock.layout.absIRect.left + (pDock.layout.absIRect.width() - dock.node.bounds.width()) - dock.layout.iRect.width()- hSpacing, 0);
			}
			// Vertical offset is the parent's top plus the inner rect's own top, then the node's
			// top.
			dock.layout.absIRect.offset(0, pDock.layout.absIRect.top + dock.layout.iRect.top);
			dock.layout.absIRect.offset(0, dock.node.bounds.top);
		}
		else {
			if (dock.direction >= 0) {
				dock.layout.absIRect.offset(dock.node.bounds.width() + hSpacing, 0);
			}
			else {
				dock.layout.absIRect.offset(-dock.layout.iRect.width() - hSpacing, 0);
			}
			dock.layout.absIRect.offset(0, dock.layout.iRect.top);
		}
		
		
		// let the dock graphic position itself
		if (dock.graphic != null) {
			dock.graphic.position();
		}
		
		// position displayERect to display relevant section
		dock.layout.displayERect.right = dock.layout.displayERect.left + dock.layout.iRect.width();
		// displayERect gets iRect's width and eRect's height, then shifts so eRect.top lines up
		// with absIRect.top.
		dock.layout.displayERect.bottom = dock.layout.displayERect.top + dock.layout.eRect.height();
		dock.layout.displayERect.offset(dock.layout.absIRect.left, dock.layout.absIRect.top - dock.layout.eRect.top);
		
		// update visible bounds for fast drawing culling
		dock.layout.visibleRect.set(dock.layout.absIRect);
		if (dock.direction >= 0) {
			// Right-facing docks get 50 scaled pixels of extra width so culling keeps content just
			// past the right edge.
			dock.layout.visibleRect.right += App.dpiScale(50);
		}
		mapBounds.union(dock.layout.visibleRect);
	}
}
