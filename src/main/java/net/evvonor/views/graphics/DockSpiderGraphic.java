/*
 * A dock variant that draws nothing itself. It only sets the end point its join curves start from,
 * measured against the node's own bounds, and its spacing grows with the number of joins.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import net.evvonor.App;
import net.evvonor.models.DockModel;
import net.evvonor.models.JoinModel;
import net.evvonor.models.NodeModel;

public class DockSpiderGraphic extends DockGraphic {

	public DockSpiderGraphic(DockModel dock) {
		super(dock);
		this.HSPACING = App.dpiScale(10);
		this.collapsable = false;
		dock.bounds = new Rect();
		// position reads bounds.right as the distance from the node's edge to the curves' start.
		dock.bounds.right = App.dpiScale(-20);
		dock.bounds.bottom = App.dpiScale(20);
	}

	public int getHSpacing(NodeModel node) {
		if (dock.joins == null) {
			return HSPACING;
		}
		// Counts one step per join plus one, capped at five: three joins give 4 × HSPACING, and
		// eight joins give 5 ×.
		int c = dock.joins.size()+1;
		if (c > 5) { c = 5; }
		return HSPACING*c;
	}
	
	public void position() {
		// end[0] is replaced just below according to direction, so only end[1] keeps this
		// layout-based value.
		end[0] = dock.layout.absIRect.left;
		end[1] = dock.layout.absIRect.top + dock.layout.iRect.height() / 2;
	
		if (dock.direction < 0) {
			end[0] = -dock.bounds.right;
		} else {
			end[0] = dock.node.bounds.width() + dock.bounds.right;
		}
 
		if (dock.joins != null) {
			for (JoinModel join : dock.joins.values()) {
				join.graphic.applyBounds();
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {

	}

}
