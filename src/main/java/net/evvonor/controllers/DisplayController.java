package net.evvonor.controllers;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import net.evvonor.models.DockModel;
import net.evvonor.models.ILinkStorage;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.Model;
import net.evvonor.models.NodeModel;

/**
 * DisplayController 
 *  - handles the caching of the visible Docks and Nodes for display purposes
 *  - calculates the bounding box of a given map
 */
public class DisplayController {
	private static final int BOUNDS_PADDING = 10;
	public IdentityHashMap<Rect, Model> iRectMap;
	private int floatingCount;
	private ArrayList<NodeModel> visibleList;
	private ArrayList<LinkModel> links;
	private Model cModel;
	private DockModel cDock;
	private Rect lastViewport;
	public ArrayList<NodeModel> floatingNodes;
	
	/**
	 * Construct a new display controller
	 */
	public DisplayController() {
		iRectMap = new IdentityHashMap<Rect, Model>();
		
		visibleList = new ArrayList<NodeModel>();
		links = new ArrayList<LinkModel>();
		lastViewport = new Rect();
		floatingNodes = new ArrayList<NodeModel>();
	}

	/**
	 * Clear the registered iRects
	 */
	public void clear() {
		iRectMap.clear();
	}
	
	/**
	 * Currently does nothing
	 * @param iRect
	 */
	public void deregisterIRect(Rect iRect) {
	}
	
	/**
	 * Register an iRect together with the model it belongs to
	 * @param iRect
	 */
	public void registerIRect(Rect iRect, Model model) {
		iRectMap.put(iRect, model);
	}
	
	/**
	 * Cache all bitmaps associated with a map at the given scale factor
	 * @param map
	 * @param scale
	 */
	public static void generateCaches(MapModel map, float scale) {
		for(NodeModel node : map.floatingNodes)
			generateCache(node, scale);
	}
	
	/**
	 * Generate a cache recursively on all the branches and leaves of a given nodeModel
	 * @param node
	 * @param scale
	 */
	private static void generateCache(NodeModel node, float scale) {
        node.graphic.drawCache(scale);

        if(node.subNodes != null) {
            for(NodeModel sNode : node.subNodes)
                generateCache(sNode, scale);
        }	
	}
	
	/**
	 * Return True if the node or any dock up the tree from it is collapsed
	 * @param dock
	 * @return
	 */
	private static boolean isCollapsed(DockModel dock) {
		// Walks up through each parent node's dock until a collapsed dock or the root is found.
		return dock.collapsed ? true : (dock.node.dock != null ? isCollapsed(dock.node.dock) : false);
	}

	/**
	 * Return all links held by the link storage
	 * @param nodes
	 * @param linkStorage
	 * @return
	 */
	public ArrayList<LinkModel> getLinks(ArrayList<NodeModel> nodes, ILinkStorage linkStorage) {
		links.clear();
		links.addAll(linkStorage.getLinks().values());
		return links;
	}

	/**
	 * This is the MAIN routine for getting all Nodes to render on the canvas, it returns a list of all Nodes to render.
	 * 
	 * It iterates through all iRects (registered visible rectangles) that intersect the viewport; for docks that are
	 * not collapsed it adds the visible joined nodes and the dock's node, nodes are added directly, and finally
	 * all floating nodes are added. The result is reused until the viewport or the floating node count changes.
	 *   
	 * @param viewport
	 */
	public ArrayList<NodeModel> getVisible(Rect viewport, ILinkStorage linkStorage) {
		// The cached list is reused until the viewport or the number of floating nodes changes;
		// call invalidate() to force a rebuild after registered rectangles change.
		if(viewport.equals(lastViewport) && (floatingCount ==  floatingNodes.size())) {
			return visibleList;
		}
		
		lastViewport.set(viewport);
		floatingCount =  floatingNodes.size();

		visibleList.clear();
		
		// Replaces the cached rectangle with a copy, so later changes to the caller's viewport do
		// not affect the cache check.
		this.lastViewport = new Rect(viewport);
		
		for(Rect iRect : iRectMap.keySet()) {
			if(Rect.intersects(viewport, iRect)) {
				cModel = iRectMap.get(iRect);

				if(cModel instanceof DockModel) {
					cDock = (DockModel)cModel;
					if(!isCollapsed(cDock)) {
						// not really sure if this is the right place to call for this
						if(cDock.joins != null) {
							// Lays out the dock's joined nodes before their visibleBounds are
							// tested; getVisible is often called with a null linkStorage.
							cDock.setNodePositions(linkStorage);
							
							for(NodeModel node : cDock.joins.keySet()) {
								if(Rect.intersects(viewport, node.visibleBounds)) {
									if(!visibleList.contains(node))
										visibleList.add(node);
								}
							}
						
							if(!visibleList.contains(cDock.node))
								visibleList.add(cDock.node);
						}
					}
	            
				} else if (cModel instanceof NodeModel) {
					if(!visibleList.contains(cModel))
						visibleList.add((NodeModel) cModel);
				}
			}
		}

		// add floating nodes
		visibleList.addAll(floatingNodes);
		return visibleList;
	}
	
    public Rect calculateMapBounds(MapModel map) {
    	// Starts at (0,0,0,0), so the result always includes the origin, even when every item lies
    	// away from it.
    	Rect bounds = new Rect();
    	
    	for(Rect iRect : this.iRectMap.keySet()) {
    		if(iRect.top < bounds.top)
				bounds.top = iRect.top;
			
			if(iRect.left < bounds.left)
				bounds.left = iRect.left;

			if(iRect.bottom > bounds.bottom)
				bounds.bottom = iRect.bottom;
			
			if(iRect.right > bounds.right)
				bounds.right = iRect.right;    	}

    	
    	Rect linkBounds;
    	ILinkStorage lStorage = map.linkStorage;
    	Collection<LinkModel> links = lStorage.getLinks().values();
    	for(LinkModel link : links) {
    		linkBounds = link.graphic.getBounds();
			if(linkBounds.top < bounds.top)
				bounds.top = linkBounds.top;
			
			if(linkBounds.left < bounds.left)
				bounds.left = linkBounds.left;

			if(linkBounds.bottom > bounds.bottom)
				bounds.bottom = linkBounds.bottom;
			
			if(linkBounds.right > bounds.right)
				bounds.right = linkBounds.right; 
    	}
    	
    	
    	// Adds 10 units on each side; for example, content spanning 0..200 gives -10..210.
    	bounds.left = bounds.left - BOUNDS_PADDING;
    	bounds.top = bounds.top - BOUNDS_PADDING;
    	
    	bounds.right = bounds.right + BOUNDS_PADDING;
    	bounds.bottom = bounds.bottom + BOUNDS_PADDING;
    	
    	return bounds;
    }
    
    public void forceLayout(NodeModel node) {
    	
    	
    }

	public void invalidate() {
		// An empty viewport makes the next getVisible rebuild the list, unless the request itself
		// is an empty rectangle.
		lastViewport.setEmpty();
	}

}
