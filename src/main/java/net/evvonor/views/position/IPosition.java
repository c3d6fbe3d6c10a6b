/*
 * Declares one operation that lays out a node model within a map model.
 */
package net.evvonor.views.position;

import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public interface IPosition {
    public void position(NodeModel model, MapModel mapModel);
}
