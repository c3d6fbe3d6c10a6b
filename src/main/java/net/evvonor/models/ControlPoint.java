/*
 * A draggable control point of a link, stored as an offset (x, y) from the centre of a node's
 * rect. The node is found by nodeID through the link's ID table, and the x offset is mirrored for
 * nodes on a dock with negative direction. Positions come back as a two-element array, or as an
 * empty one when the link, its table or the node is missing. Hit tests succeed only while the link
 * is in edit mode.
 */
package net.evvonor.models;

import android.graphics.Rect;

import net.evvonor.App;
import net.evvonor.views.graphics.ControlPointGraphic;

public class ControlPoint extends Model implements ICollisionModel
	{
		
		public LinkModel link;
		public String nodeID;
		public int x=0;
		public int y=0;
		
		/**
		 * Field initialisers run before the constructor body, so link is still null while this
		 * graphic is being built.
		 */
		public ControlPointGraphic graphic = new ControlPointGraphic(this);
		

		
		public void setNodeID(String nodeID)
			{
				this.nodeID=nodeID;
			}
		public int[] getScaledPosition(Rect absoluteOriginRect, float zoom)
			{
				return getPosition(absoluteOriginRect,zoom,true);
			}
		public int[] getPosition(Rect absoluteOriginRect)
			{
				return getPosition(absoluteOriginRect,1.0f,true);
			}
		private int[] getPosition(Rect absoluteOriginRect, float zoom,boolean dpiAdjust)
			{
				int[] position;
				
				// An empty array, not null, signals that no position could be found; callers must
				// check its length.
				if(link==null){position=new int[]{};} else
				if(this.link.getIDTable()==null){position=new int[]{};} else
					{
					NodeModel cpNode = this.link.getIDTable().getNode(nodeID);
					if(cpNode==null){ position=new int[]{};}
					else
						{
						int ex,ey,eox,eoy;
						ex=absoluteOriginRect.left+absoluteOriginRect.width()/2;
						ey=absoluteOriginRect.top+absoluteOriginRect.height()/2;
						
						// Example: with x 10 and zoom 2 the offset is 20 before App.dpiScale, and
						// it becomes negative on a dock with negative direction, which puts the
						// point left of the centre.
						eox=Math.round(this.x*zoom);
						eoy=Math.round(this.y*zoom);
						
						if(dpiAdjust){
							
							eox=App.dpiScale(eox);
							eoy=App.dpiScale(eoy);
							}
						
						if(cpNode.dock!=null){
							
							if(cpNode.dock.direction<0){
								eox=-eox;
								}
							}
						int cp2x = ex+eox;
						int cp2y = ey+eoy;
						
						position = new int[]{cp2x,cp2y};
								
						}
					}
				return position;
			}
		


		@Override public boolean directCollision(int x, int y, int fatFinger)
			{
			boolean result=true;
			if(link.editMode)
				{
				// A hit is either inside the graphic's bounds or within fatFinger of its top-left
				// corner.
				if(this.getCollisionRect().contains(x, y)){return result;}
				else
					{
					
					double distance=Math.hypot(x-graphic.absBounds.left, y-graphic.absBounds.top);
					
					if(distance<fatFinger){return result;}
					
					}
				}
			return false;
			}

		@Override public double nearCollision(int x, int y, int fatFinger)
			{
			// The score is 0 on a hit and otherwise fatFinger + 1, so a point is never near
			// without also being a direct hit.
			if(this.directCollision(x, y, fatFinger)){return 0;}
			return fatFinger+1;
			}

		@Override public Rect getCollisionRect()
			{
				return graphic.absBounds;
			}
		
		public ControlPoint(LinkModel linkModel)
			{
			this.link=linkModel;
			}
		public void drag(float dx, float dy)
			{
			NodeModel cpNode;
			cpNode =this.link.getIDTable().getNode(this.nodeID);
			// The drag is mirrored when the link inverts for this node, to match the mirrored
			// offset that getPosition applies.
			if(this.link.invert(cpNode)){dx=-dx;}
			
			// The compound assignment casts the float sum back to int, so x = 5 with dx 0.9 stays
			// 5.
			this.x+=dx;this.y+=dy;
			
			
			this.link.invalidate();
			}
		public NodeModel getOriginNode()
			{
			return this.link.getIDTable().getNode(this.nodeID);
			}
		public int[] getOriginPosition()
			{
			return this.link.getPosition(this);
			}
	}
