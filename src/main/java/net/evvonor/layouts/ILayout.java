/*
 * Layout contract: validate lays out a whole map, and registerIRect takes a dock's rect.
 */
package net.evvonor.layouts;

import android.graphics.Rect;

import net.evvonor.models.DockModel;
import net.evvonor.models.MapModel;

public interface ILayout
	{
	public void registerIRect(Rect iRect, DockModel dock);
	public void validate(MapModel map);
	
	}
