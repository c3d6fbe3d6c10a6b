/*
 * Holds a dock and an area rect; both invalidate hooks do nothing.
 */
package net.evvonor.models;

import android.graphics.Rect;

public class Bound
	{
	public DockModel dock;
	public Rect area = new Rect();
	public void invalidateSize(){;}
	public void invalidateLayout(){;}

	}
