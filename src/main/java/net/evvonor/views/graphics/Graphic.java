/*
 * Base type for map graphics, with no-op defaults that subclasses override. Each instance carries
 * its own DrawCache and a local and an absolute bounds rectangle.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import net.evvonor.models.NodeModel;

public class Graphic {

	public DrawCache cache = new DrawCache();
	
	public Rect bounds;
	public Rect absBounds;

	public Graphic() {

	}

	public Rect getEntryPoint(NodeModel fromNode) {
		return null;
	}
	
	public void setDirection(int direction) {}
	public static String getTitle() { return null; }
	public void render(Canvas c, float scale, int x, int y) {}
	public void draw(Canvas canvas) {}
	
}
