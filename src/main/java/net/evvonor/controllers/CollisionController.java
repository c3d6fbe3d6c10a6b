package net.evvonor.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.ICollisionModel;
import net.evvonor.models.ILinkStorage;
import net.evvonor.models.LinkModel;
import net.evvonor.models.NodeModel;

/**
 * NEEDS CONSOLIDATION
 * This class is used to detect when a Model is intersecting with a Dock or a LinkPoint so that
 * a drag operation can proceed and finish.
 * The CollisionController also handles the detection of near-misses within the FATFINGER distance.
 */
public class CollisionController {
	@SuppressWarnings("unused")
	private static final String TAG = "CollisionController";
	//TODO: consolidation needed, too many maps are confusing
	public HashMap<ICollisionModel, Rect> collisionList;
	public HashMap<DockModel, Rect> rectMap;
	public HashMap<DockModel, ArrayList<Rect>> dragMap;
	//TODO: consolidation
	private Rect dragHitZone;
	
	// higher numbers make object selection easier (i.e. giving it a "fat finger"), but causes problems
	// when two objects are very close on screen
	public int FATFINGER_BASE = 50;
	public int FATFINGER_SCALE = 1;
	/**
	 * FATFINGER is only a start value; the constructor's scaleFinger(1.0f) call overwrites it with
	 * the dpi-scaled base.
	 */
	public int FATFINGER = FATFINGER_BASE * FATFINGER_SCALE;
	
	/**
	 * TODO: make the debug mode composable so you can keep track of all of the numbers
	 */
	boolean debug = true;

	private DisplayController displayController;
	private ArrayList<ICollisionModel> visible;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ILinkStorage linkStorage;

	
	//TODO: add API for adding / removing collisional models 
	
	/**
	 * Create a new collision controller, which can be used to detect when models are colliding
	 * 
	 * @param displayController
	 * @param linkStorage
	 */
	public CollisionController(DisplayController displayController, ILinkStorage linkStorage) {
		collisionList = new HashMap<ICollisionModel, Rect>();
		rectMap = new HashMap<DockModel, Rect>();
		dragMap = new HashMap<DockModel, ArrayList<Rect>>();
		
		mPaint.setTextSize(16);
        mPaint.setTypeface(Typeface.DEFAULT);
        //make this invisible eventually
        mPaint.setColor(0xff33FF33);
		// A 40x2 probe rectangle that the drag methods move to the touch point; it is shared, so
		// each call repositions it before testing.
		dragHitZone = new Rect(0,0,40,2);
		this.linkStorage = linkStorage;
		this.displayController = displayController;
		visible = new ArrayList<ICollisionModel>();
		
        // Sets FATFINGER from FATFINGER_BASE through App.dpiScale, so the start value never takes
        // effect.
        scaleFinger(1.0f);
	}
	
	/**
	 * Register a child dock so that collisions can be detected around objects
	 * 
	 * @param dock
	 * @param r
	 */
	public void registerCollisionRect(DockModel dock, Rect r) {
		rectMap.put(dock, r);
	}

	/**
	 * Register a parent dock so that collisions can be detected around objects
	 * 
	 * @param dock
	 * @param r
	 * */
	public void registerDragRect(DockModel dock, Rect r) {
		// Each parent dock can hold several drag rectangles; the list is created on the first
		// registration and appended to after that.
		ArrayList<Rect> dList = new ArrayList<Rect>();
		if(dragMap.containsKey(dock))
			dList = dragMap.get(dock);
		else
			dragMap.put(dock, dList);

		dList.add(r);
	}

	/**
	 * register a link so that collisions can be detected around it
	 * 
	 * @param link
	 * @param r
	 */
	public void registerLink(LinkModel link, Rect r) {
		// Unlike registerModel, a link that is already registered keeps its first rectangle and a
		// later one is ignored.
		if(!collisionList.containsKey(link))
			collisionList.put(link, r);		
	}
	
	/**
	 * register a model so that collisions can be detected around it
	 * 
	 * @param model
	 * @param r
	 */
	public void registerModel(ICollisionModel model, Rect r) {
		collisionList.put(model, r);	
	}
	
	/**
	 * This method detects when a node has been dropped onto another node, and if so returns a DOCK.
	 * (cut and paste selection uses this)
	 * @param x
	 * @param y
	 * @param dragNode
	 * @return DockModel
	 */
	public DockModel nodeDragDockIntersect(int x, int y, NodeModel dragNode, Rect viewport) {
		// Checks are made in the order of the visible list, and the first matching node wins, so
		// overlapping nodes resolve by list order.
		DockModel pDock = null;
		dragHitZone.offsetTo(x, y);

		// get a list of all visible
		ArrayList<NodeModel> vis = displayController.getVisible(viewport, null);
		for(NodeModel sNode : vis ) {
			if(dragNode != sNode) {
				if(sNode.dock != null) {
					
					boolean halfTest = false;

					// The node's dock direction decides which half counts as the outer side: a
					// negative direction tests the left half of absBounds, otherwise the right
					// half.
					if(sNode.dock.direction < 0) {
						if(x < (sNode.absBounds.left + (sNode.absBounds.width()/2) )) {
							halfTest = true;
						}
					} else {
						if(x > ( sNode.absBounds.left + (sNode.absBounds.width()/2)) ) {
							halfTest = true;
						}
					}

					if(Rect.intersects(sNode.absBounds, dragHitZone)) {
						// A hit on the outer half returns the node's parent dock; if not, the
						// node's own dock is returned only when its layout rectangle is also hit.
						if(halfTest) {
							pDock = sNode.pDock;
							return pDock;
						} else if(Rect.intersects(sNode.dock.layout.absIRect, dragHitZone)) {
							pDock = sNode.dock;
							return pDock;
						} 
					}
				} else if(sNode.sDock != null)  {
					if(Rect.intersects(sNode.absBounds, dragHitZone)) {
						// if on left side, make parent, if on right side make child
						// if we eventually make the canvas editable from a non-centered position, revisit this
						if(x < (sNode.bounds.width()/2)) {
							pDock = sNode.sDock;
						} else {
							pDock = sNode.pDock;
						}
						return pDock;
					}						
				}

			}
		}
		
		// IF nothing hit, do a secondary test to see if we hit a child rectangle
		for(NodeModel sNode : vis ) {
			if(dragNode != sNode) {
				if(sNode.dock != null) {
					// should finish the collect logic to determine which is best
					if(Rect.intersects(sNode.dock.layout.absIRect, dragHitZone)) {
						pDock = sNode.dock;
						return pDock;
					} 
				}
			}
		}
		
		return null;
	}
	
	
	/** 
	 * This method detects when a link is being moved and if it's been dropped onto a node it returns the node
	 * 
	 * @param x
	 * @param y
	 * @param dragNode
	 * @return
	 */
	public NodeModel linkDragDockIntersect(int x, int y, NodeModel dragNode, Rect viewport) {
		NodeModel dest = null;
		dragHitZone.offsetTo(x, y);

		// get a list of all visible
		ArrayList<NodeModel> vis = displayController.getVisible(viewport, null);
		for(NodeModel sNode : vis ) {
			if(Rect.intersects(sNode.absBounds, dragHitZone) ) {
				if(dragNode != sNode) {
					dest = sNode;
					break;
				}
			}
		}
		return dest;
	}
	
	/**
	 * Returns the parent dock of the first visible node (other than dragNode) hit at x, y
	 * @param x
	 * @param y
	 */
	
	public DockModel parentDockAt(int x, int y, NodeModel dragNode, Rect viewport) {
		DockModel pDock = null;
		dragHitZone.offsetTo(x, y);
		
		// get a list of all visible
		ArrayList<NodeModel> vis = displayController.getVisible(viewport, null);
		for(NodeModel sNode : vis ) {
			if(dragNode != sNode)
				if(Rect.intersects(sNode.absBounds, dragHitZone)) {
					pDock = sNode.pDock;
					break;
				}
		}

		return pDock;
	}
	
	/**
	 * See if the object intersects with a dock
	 * 
	 * @param absRect
	 * @return
	 */
	public DockModel dragDockIntersect(Rect absRect) {
		for(DockModel sDock : dragMap.keySet()) {
			ArrayList<Rect> dockList = dragMap.get(sDock);
			
			for(Rect r : dockList) {
				if(Rect.intersects(r, absRect)) {
					return sDock;
				}
			}
		}

		return null;
	}
	
	/**
	 * Return which DOCK was dropped on
	 * @param absRect
	 * @return
	 */
	public DockModel dockIntersect(Rect absRect) {
		DockModel pDock = null;
		
		for(ICollisionModel model : collisionList.keySet() ) {
			// An exact class match, so subclasses of DockModel are never returned here.
			if(model.getClass().equals(DockModel.class)) {
				if(Rect.intersects(collisionList.get(model), absRect)) {
					pDock = (DockModel)model;
					break;
				}
			}
		}
		
		return pDock;
	}
	
	/**
	 * rectIntersect is used for cutting / pasting objects, it returns the dock whose rectangle is hit
	 * @param absRect
	 * @return DockModel
	 */
	public DockModel rectIntersect(Rect absRect) {
		DockModel hitDock = null;

		for(DockModel dock : rectMap.keySet()) {
			Rect r = rectMap.get(dock);
			
			if(Rect.intersects(r, absRect)) {
				// don't return true for identical rectangles
				if(r.equals(absRect)) {
					continue;
				} else {
					hitDock = dock;
					break;
				}
			}
		}

		return hitDock;
	}
	
	public void scaleFinger(float factor) {
		// FATFINGER is inversely proportional to factor: with base 50, factor 2.0 gives 25 before
		// dpi scaling and factor 0.5 gives 100.
		float scaleFinger = 1 * (1 / factor);
		FATFINGER = App.dpiScale((int) (FATFINGER_BASE * scaleFinger));
	}
	
	/**
	 * Kinds of screen objects that collision detection can look for
	 */
	public static enum ScreenObject {
		NODE,
		LINK
	}
	
	/**
	 * This method is similar to dockIntersect, but instead of looking for whether a Rect intersects a dock or not,
	 * it returns a directly hit collision model, otherwise a model within reach of the FATFINGER value
	 * @param x
	 * @param y
	 * @return
	 */
	public ICollisionModel detectCollision(int x, int y, Rect viewport, Set<ScreenObject> detect) {
		// visible is a reused field, so it is cleared on every call; a concurrent call would share
		// the same list.
		visible.clear();
		ICollisionModel nearModel = null;
		double distance = 0;
		
		for(ScreenObject kind : detect) 
			switch (kind) {
				case NODE:
					ArrayList<NodeModel> vNodes = displayController.getVisible(viewport, null);
					// maybe this needs to be detected separately?
					ArrayList<DockModel> vDocks = new ArrayList<DockModel>();
					
					// Each visible node's parent dock is added as well, so docks can be hit by
					// touch.
					for(NodeModel sNode : vNodes ) 
						vDocks.add(sNode.pDock);
					
					visible.addAll(vNodes);
					visible.addAll(vDocks);
					
					break;
				case LINK :
					Collection<LinkModel> links = linkStorage.getLinks().values();
					for(LinkModel link : links) {
						visible.add(link.sourcePoint);
						visible.add(link.destPoint);
					}
					visible.addAll(links);
					break;
				default:
					break;
			}
		
		// A direct hit stops the search at once; otherwise the nearest model within FATFINGER wins.
		double nearest = FATFINGER;
		for(ICollisionModel model : visible) {
			if(model.directCollision(x, y, FATFINGER)) {
				nearModel = model;
				break;
			} else {
				distance = model.nearCollision(x, y, FATFINGER);
				if(distance < nearest) {
					nearModel = model;
					nearest = distance;
				}
			}
		}
		
		return nearModel;		
	}
	
	/**
	 * Get the nearest node to an x,y position
	 * @param x
	 * @param y
	 */
	public NodeModel getNearestNode(int x, int y, Rect viewport) {
		NodeModel nearModel = null;
		ArrayList<NodeModel> vNodes = displayController.getVisible(viewport, null);
		double distance;
		double nearestDistance = Double.MAX_VALUE;
		
		for(NodeModel model : vNodes) {
			// Picks the smallest nearCollision distance; null only when no node is visible.
			distance = model.nearCollision(x, y, FATFINGER);
			if(distance < nearestDistance) {
				nearModel = model;
				nearestDistance = distance;
			}
		}

		return nearModel;
		
	}
	
	public void clear() {
		collisionList.clear();
		rectMap.clear();
		dragMap.clear();
		
	}
	
	/**
	 * Draws the drag rectangles only when debug is set, which is true by default.
	 */
	public void draw(Canvas canvas) {

		if(debug) {
	
			for(ArrayList<Rect> dragList : dragMap.values()) {
				for(Rect r : dragList) {
					canvas.drawRect(r, mPaint);
				}
			}
		}
	}
}
