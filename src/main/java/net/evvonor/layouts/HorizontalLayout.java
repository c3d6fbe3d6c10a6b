/*
 * Lays out a node tree horizontally, starting from the first floating node of a map. validate
 * clears both controllers, registers the root, sweeps its docks depth-first and then has a
 * Positioner place the tree in absolute coordinates. During the sweep each dock's LayoutModel
 * works in coordinates relative to the dock: iRect stacks the joined children top to bottom, eRect
 * adds the room their expanded subtrees need, and carryOver pushes the next child down past a
 * subtree that hangs below its node. Children are sized before their dock is aligned, so sizes
 * flow from the leaves upward.
 */
package net.evvonor.layouts;

import android.graphics.Rect;

import net.evvonor.controllers.CollisionController;
import net.evvonor.controllers.DisplayController;
import net.evvonor.models.DockModel;
import net.evvonor.models.ILinkStorage;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.views.position.Positioner;

public class HorizontalLayout implements ILayout
	{
	public CollisionController collisionController;
	public DisplayController displayController;
	
	/**
	 * The collision controller is built here over the link storage; the display controller is
	 * shared with the caller.
	 */
	public HorizontalLayout(DisplayController displayController, ILinkStorage store)
		{
		this.displayController=displayController;
		this.collisionController = new CollisionController(displayController, store);
		}
	
	@Override
	public void validate(MapModel map)
		{
		this.collisionController.clear();
		
		this.displayController.clear();
		
		Positioner pos = new Positioner();
		
		// Only the first floating node is laid out, so floatingNodes must hold at least one node.
		NodeModel node=map.floatingNodes.get(0);
		
		this.collisionController.registerModel(node,node.bounds);
		
		this.displayController.registerIRect(node.bounds, node);
		
		this.validateNode(node, map);
		pos.position(node, map);
		
		// This runs after positioning because validateNode emptied mapBounds and the root's
		// absolute bounds are only known once the Positioner has run.
		map.mapBounds.union(node.absBounds);
		
		// Clearing the dirty list and invalidating links comes last, after every node has its
		// final bounds.
		map.dirtyNodes.clear();
		map.linkStorage.invalidate();
		
		}
	private void validateNode(NodeModel node, MapModel map)
		{
		// mapBounds is created on first use and emptied on every pass, so it never keeps bounds
		// from an earlier layout.
		if(map.mapBounds==null){map.mapBounds=new Rect();}
		map.mapBounds.setEmpty();
		
		this.sweep(node);
		}
	/**
	 * Recursion means a child's own docks are sized before expandDock stacks that child, since the
	 * stacking reads the child's pDock rects.
	 */
	public void sweep(NodeModel node)
		{
			if(node.subNodes!=null){
				for(DockModel dock : node.allDocks)
					{
						dock.layout.reset();
						// The owner is put back at the origin so that alignDock centres each dock
						// against a fixed reference.
						dock.node.bounds.offsetTo(0, 0);
						if(dock.joins!=null)
							{
							for(NodeModel sNode : dock.joins.keySet())
								{
								if(peek(sNode)){
									sweep(sNode);
									}
								this.expandDock(sNode.dock, null,sNode);
								}
							this.alignDock(dock);
							}
						}
				}
			}
	/**
	 * Returns true only for a node with subNodes whose pDock is expanded; a leaf has its pDock
	 * rects dropped, and a collapsed node gets fresh empty rects registered without recursing into
	 * it.
	 */
	public boolean peek(NodeModel node)
		{
			boolean result=false;
			if(node.subNodes==null)
				{
				node.pDock.layout.deinitialise();
				}
			else
				{
				if(node.pDock.collapsed)
					{
					node.pDock.layout.initialise();
					this.collisionController.registerModel(node,node.pDock.layout.iRect);
					this.displayController.registerIRect(node.pDock.layout.visibleRect,node.pDock);
					}
				else
					{
					result=true;
					}
				}
			return result;
		}
	public void alignDock(DockModel dock)
		{
			// Centres iRect on the owner node: with node top 0 and height 40 and iRect top 0 and
			// height 100, dy is -30, so iRect spans -30 to 70 around the node's middle at 20.
			int dy = (dock.node.bounds.top - dock.layout.iRect.top + dock.node.bounds.height()/2 - dock.layout.iRect.height()/2);
			
			// A dock with negative direction right-aligns its children: with an iRect 120 wide and
			// a child 80 wide, the child moves right by 40.
			if(dock.direction<0){
				for(NodeModel node : dock.joins.keySet()){
					node.bounds.offset(dock.layout.iRect.width()-node.bounds.width(), 0);
					}
				}
			dock.layout.iRect.offset(0, dy);
		}
	public void expandDock(DockModel dock, NodeModel insertAfter, NodeModel node)
		{
		if(dock.layout.iRect==null)
			{
				dock.layout.initialise();
				this.collisionController.registerModel(node,dock.layout.iRect);
			}
		
		// A height of 0 marks the first child since the last reset, so visibleRect is registered
		// only once per sweep.
		if(dock.layout.iRect.height()==0)
			{
			this.displayController.registerIRect(dock.layout.visibleRect, dock);
			}
		
		Rect iRect= dock.layout.iRect;
		Rect eRect= dock.layout.eRect;
		Rect subeRect = node.pDock.layout.eRect;
		
		// Room left by the previous child's subtree is applied before this child is placed.
		iRect.bottom+=dock.layout.carryOver;
		dock.layout.carryOver=0;
		
		int cTop = 0;
		int eh = 0;
		
		if(subeRect!=null)
			{
			if(!node.pDock.collapsed)
				{
					// Example: a child 40 high whose pDock has an iRect 100 high, an eRect 120
					// high and topSpacing 10 gives padding 30, cTop 40, eh 80 and carryOver 40, so
					// the child takes 40 + 40 + 40 = 120, the height of its subtree.
					if(subeRect.height()>node.bounds.height())
						{
						node.padding = calcPadding(node);
						cTop = (node.pDock.layout.topSpacing+node.padding);
						eh = ((node.pDock.layout.iRect.height()-node.bounds.height())+rectDifference(node));
						dock.layout.carryOver = (subeRect.height()-cTop-node.bounds.height());
						}

				}
			}
		
		eRect.bottom+=eh;
		if(iRect.height()>0){
			
			iRect.bottom+=cTop;
			iRect.bottom+=node.graphic.VSPACING;
			eRect.bottom+= node.graphic.VSPACING;
			
			}
		else
			{
			// For the first child both rects shift down by cTop, and topSpacing records that shift
			// so a parent can read it when this node is stacked.
			iRect.offset(0, cTop);
			eRect.offset(0, cTop);
			
			dock.layout.topSpacing = cTop;
			}

		// The child's y, relative to iRect's top, is the height stacked so far.
		node.bounds.offsetTo(0, node.dock.layout.iRect.bottom - node.dock.layout.iRect.top);
		
		if(iRect.width()<node.bounds.width())
			{
			iRect.right = iRect.left+node.bounds.width();
			}
		
		iRect.bottom+=(node.bounds.height());
		eRect.bottom+=node.bounds.height();
		}
	/**
	 * Integer division truncates before Math.round is applied, so a difference of 61 gives 30.
	 */
	public static int calcPadding(NodeModel node)
		{
			return Math.round((node.pDock.layout.iRect.height()-node.bounds.height())/2);
		}
	public static int rectDifference(NodeModel node)
		{
		return Math.round(node.pDock.layout.eRect.height()-node.pDock.layout.iRect.height());
		}
	
	@Override public void registerIRect(Rect iRect, DockModel dockModel)
		{
		}
	}
