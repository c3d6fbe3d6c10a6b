/*
 * Contract for node graphics that lay out their own bounds and return the dock serving a given
 * node.
 */
package net.evvonor.views.graphics;

import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;

public interface INodeGraphic {

	public abstract void applyBounds();

	public abstract DockModel getDock(NodeModel node);

}
