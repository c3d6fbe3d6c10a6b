/*
 * The layout questions a dock graphic answers: the horizontal spacing towards a node, and where a
 * join to a given node starts.
 */
package net.evvonor.views.graphics;

import android.graphics.Rect;

import net.evvonor.models.JoinModel;
import net.evvonor.models.NodeModel;

public interface IDockGraphic {

	public abstract int getHSpacing(NodeModel node);

	public abstract void positionJoin(JoinModel join);

	public abstract Rect getJoinStartPoint(NodeModel node);

}
