/*
 * Rects for one dock's layout: iRect and eRect are relative sizes built by the layout, and
 * absIRect, displayERect and visibleRect are filled in later. initialise allocates new rects and
 * keeps a copy of the previous eRect in oldERect. deinitialise nulls them all, and reset empties
 * them in place, so the same Rect objects that are registered with the controllers stay in use.
 */
package net.evvonor.models;

import android.graphics.Rect;

public class LayoutModel extends Model
	{
	public Rect iRect;
	public Rect eRect;
	public int dy;
	public Rect absIRect;
	public Rect displayERect;
	public int topSpacing;
	public int carryOver;
	public Rect visibleRect;
	public Rect oldERect=null;
	
	public LayoutModel()
		{

		}
	public void initialise()
		{
			if(eRect!=null) oldERect = new Rect(eRect);
			iRect=new Rect();
			eRect=new Rect();
			absIRect=new Rect();
			displayERect=new Rect();
			visibleRect=new Rect();
		}
	public void deinitialise()
		{
		if(this.iRect!=null){
			iRect=null;
			eRect=null;
			absIRect=null;
			displayERect=null;
			visibleRect=null;
			}
		}
	public void reset()
		{
		if(this.iRect!=null){
		iRect.setEmpty();
		eRect.setEmpty();
		}
		if(this.absIRect!=null){
			absIRect.setEmpty();
			this.displayERect.setEmpty();
		}
		
		this.carryOver=0;
		this.topSpacing=0;
		this.dy=0;
		}
	}
