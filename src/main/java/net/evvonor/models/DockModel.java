/*
 * A dock on one side of a node, holding ordered joins to the child nodes stacked on it. The sign
 * of direction picks the side, and negative values mirror the layout and control points. layout
 * carries the relative rects that HorizontalLayout fills in; setNodePositions turns these into
 * absolute node bounds, and it skips the work while absIRect equals the cached lastPos, which
 * every mutating method empties through invalidate. The remaining methods handle collapse state,
 * drag acceptance, drop positioning and hit testing.
 */
package net.evvonor.models;

import android.graphics.Rect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.evvonor.App;
import net.evvonor.views.graphics.DockGraphic;
import net.evvonor.views.graphics.DockSpiderGraphic;

public class DockModel extends Model implements ICollisionModel
	{
		/**
		 * Added to a node's visible right edge after dpi scaling, for nodes whose dock has
		 * non-negative direction.
		 */
		public static final int DOCK_WIDTH=50;
		public int direction=0;
		public int state=DockState.NONE;
		public boolean collapsed;
		public Rect bounds;
		public HashMap<NodeModel, JoinModel> joins;
		public DockGraphic graphic;
		public NodeModel node;
		public Rect lastPos;
		
		public boolean acceptDrag;
		public NodeModel highlightDrop;
		public int dropHighlightIndex;
		
		public LayoutModel layout;

		public Class<? extends DockGraphic> GraphicClass;
		
		/**
		 * GraphicClass needs a public constructor taking a DockModel; if construction fails the
		 * trace is printed and graphic keeps its old value.
		 */
		public void initGraphic()
			{
				try
					{
						Constructor<? extends DockGraphic> constructor = this.GraphicClass.getConstructor(new Class[] { DockModel.class });
						this.graphic= constructor.newInstance(this);
						this.graphic.applyStyle();
					
					}
				catch(Exception e){e.printStackTrace();}		
			}
		public void initJoins()
			
			{
				// The insertion order of the LinkedHashMap is the stacking order used by layout,
				// getNodeAfter, getNodeBefore and dropInPosition.
				if(this.joins==null){joins = new LinkedHashMap<NodeModel, JoinModel>();}
				if(graphic==null)
					{
						initGraphic();
						
					}
			}
		
		/**
		 * A node that is already joined keeps its first JoinModel, though the new link is still
		 * positioned and pointed at this dock.
		 */
		private void addJoin(NodeModel node, JoinModel link)
			{
			invalidate();
			this.initJoins();

			this.graphic.positionJoin(link);
			
			link.dock = this;
			node.dock = this;
			if(!this.joins.containsKey(node))
				{					
					this.joins.put(node, link);
				}
			}
		public void removeJoin(NodeModel node) {
			invalidate();
			if(this.joins!=null)
				{
					
					this.joins.remove(node);
					node.dock=null;
					// Removing the last join drops both the map and the graphic, so the next
					// initJoins rebuilds the graphic.
					if(this.joins.size()==0){
						this.joins=null;
						this.graphic=null;
					}
				}
		}

		public DockModel(NodeModel node,Integer direction)
			{
				this.node=node;
				this.bounds= new Rect();
				this.joins=null;
				this.graphic=null;
				this.direction=direction;
				this.layout=new LayoutModel();
				this.collapsed=false;
				this.acceptDrag=true;
				this.GraphicClass=DockGraphic.class;
			}
		public void reset()
			{
				
			invalidate();
				
			if(this.joins!=null)this.joins.clear();
			this.layout.reset();
			}
		public void join(NodeModel node)
			
			{
			JoinModel link = new JoinModel(this,node);
			this.addJoin(node,link);

			}
		public void rebuildJoins()
			{
				
			invalidate();
			
			// With no subNodes the joins are dropped but the graphic is kept.
			if(this.node.subNodes==null)
				{
				this.joins=null;
				return;
				}					

			this.initJoins();
					
			
			this.joins.clear();
			// Joins are rebuilt in subNodes order, keeping only nodes whose dock is this one.
			for(NodeModel node: this.node.subNodes)
				{
				if(node.dock!=null){
					if(node.dock.equals(this))
						{
						this.join(node);
						}
					}
				}
			}
		
		/**
		 * Returns the first joined node whose top is at or below y, the last one if none is, or
		 * null when there are no joins; with tops 0, 50 and 100, y 60 gives the node at 100 and y
		 * 200 gives it too.
		 */
		public NodeModel getNodeAfter(int y)
			{
			NodeModel rNode = null;
			if(this.joins==null)
				{
					
				}
			else
				{
					Iterator<NodeModel> it = this.joins.keySet().iterator();
					NodeModel node;
					if(it.hasNext())
						{
					
						node=it.next();
						while(node.bounds.top<y && it.hasNext())
							{
								node=it.next();
							}
						rNode = node;
						}
				}
			return rNode;
			}
		
		public NodeModel getNodeBefore(int y)
			{
			NodeModel rNode = null;
			if(this.joins==null){}
			else
				{
					Iterator<NodeModel> it = this.joins.keySet().iterator();
					NodeModel node;
					if(it.hasNext())
						{
					
						node=it.next();
						// The condition matches getNodeAfter, so both methods return the same node
						// for the same y.
						while(y>node.bounds.top && it.hasNext())
							{
								node=it.next();
							}
						rNode = node;
						}
				}
			return rNode;
			}
		
	/**
	 * The flag is set only on docks that have joins, and the call spreads to every dock of every
	 * joined node, down the whole subtree.
	 */
	public void acceptDrag(boolean accept)
		{
		if(this.joins!=null)
			{
			this.acceptDrag=accept;
			for(NodeModel subNode : this.joins.keySet())
				{
					for(DockModel dock : subNode.allDocks)
					dock.acceptDrag(accept);
				}
			}
		}
	/**
	 * A dock without joins is forced to expanded, and a dock drawn with a spider graphic ignores
	 * the request.
	 */
	public void setCollapsed(boolean collapsed)
		{

			invalidate();
			if(this.joins==null)
				{
					this.collapsed=false;return;
				}
			else
				{
					if(this.joins.size()==0)
						{
							this.collapsed=false;return;
						}
					else
						{
							if(this.graphic instanceof DockSpiderGraphic){ return; } 
							else
								{
									this.collapsed=collapsed;
									this.graphic.applyStyle();
								}
						}
				}
		}

	public DockModel getParentDock()
		{
			if(node!=null)
				{
					if(node.dock!=null)
						{
							return node.dock;
						}
				}
			return null;
		}


	public void invalidate()
		{
	
			// An emptied lastPos makes the next setNodePositions call redo the placement.
			if(this.lastPos!=null){this.lastPos.setEmpty();}
		}

	public void setNodePositions(ILinkStorage linkStorage)
		{
		if(this.joins!=null && this.layout.absIRect!=null)
			{
			// Positions are recomputed only when the dock's absolute rect differs from the one
			// stored after the last pass.
			if(!this.layout.absIRect.equals(this.lastPos))
				{
		for(NodeModel node : this.joins.keySet())
			{
			// nodes in state 2 keep their current position
			if(node.state==NodeState.DRAGGED){continue;}
			else
				{
				if(this.direction>=0)
					{
					node.absBounds.left=(this.layout.absIRect.left+node.bounds.left);
					}
				else
					{
					node.absBounds.left=(this.layout.absIRect.left+node.bounds.left);
					}
				
				// Absolute bounds are the dock's absolute origin plus the node's relative bounds,
				// keeping the node's size.
				node.absBounds.top=(this.layout.absIRect.top+node.bounds.top);
				node.absBounds.right=(node.absBounds.left+node.bounds.width());
				node.absBounds.bottom=(node.absBounds.top+node.bounds.height());
				node.visibleBounds.set(node.absBounds);
				if(node.dock!=null)
					{
					if(node.dock.direction>=0)
						{
						node.visibleBounds.right=node.visibleBounds.right+App.dpiScale(DOCK_WIDTH);
						}
					}
					
				node.applyBounds(linkStorage);
				if(node.getLayoutListener()!=null){node.getLayoutListener().onAfterLayout(node);}
				}
			}
		// A copy is stored so that later changes to absIRect are still detected.
		this.lastPos=new Rect(this.layout.absIRect);
			}
		}
		}

	@Override public Rect getCollisionRect()
		{
			if(this.graphic!=null)return this.graphic.collision;
			return null;
		}

	@Override public boolean directCollision(int x, int y, int fatFinger)
		{
		Rect collisionRect=this.getCollisionRect();
		if(collisionRect!=null)return collisionRect.contains(x, y);
		return false;
		}

	@Override public double nearCollision(int x, int y, int fatFinger)
		{
		
		return App.nearCollision(getCollisionRect(),x,y,fatFinger);
		}

	/**
	 * True when sourceNode owns this dock or any dock further up the chain of parent docks.
	 */
	public boolean related(NodeModel sourceNode)
		{
		boolean result=false;
		if(sourceNode==this.node){result=true;}
		else
			if(this.node!=null)
			if(this.node.dock!=null)
				{
				
				result=this.node.dock.related(sourceNode);
				}
		return result;
		}

	public Rect dropInPosition(Rect bounds, Rect position)
		{
		if(this.joins!=null)
			{
				// The owner's height is split into one slot more than there are joins, and with no
				// joins the bounds are returned unchanged.
				int divideBy = this.joins.size()+1;
				if(divideBy>1)
					{

				// The division is done on ints: height 90 with 2 joins gives a gap of 30, so an
				// offset of 45 picks index 1 and an offset of 70 gives index 2, which falls to the
				// last node.
				float gap = (this.node.bounds.height()/divideBy);
				
				float pos = (position.top - this.node.absBounds.top);
				int index = (int) (pos/gap);
				
				
				
				ArrayList<NodeModel> docked = new ArrayList<NodeModel>(this.joins.keySet());
				if(index>=0 && index < docked.size())
					{
						Rect rect = docked.get(index).bounds;
						// The bounds are moved in place to just above the chosen node's top, or
						// just below the last node's top, and the target node is stored as
						// highlightDrop.
						bounds.offsetTo(rect.left,rect.top-1);
						highlightDrop = docked.get(index);
					}
				else
					{
					Rect rect = docked.get(docked.size()-1).bounds;
					bounds.offsetTo(rect.left,rect.top+1);
					highlightDrop = docked.get(docked.size()-1);
					}
				
					}
			}
		return bounds;
		}

	
		
	}
