package net.evvonor.views;

import net.evvonor.models.DockModel;
import net.evvonor.models.LinkModel;
import net.evvonor.models.NodeModel;

/**
 * What the MapView reports to its host (MapActivity): taps, long presses, dock toggles and links.
 */
public interface IMapViewOperation {
	public void editNode(NodeModel node);

	public void selectDock(DockModel dock);

	public void selectNode(NodeModel node);

	public boolean onLockAction();

	public void onDoubleTap(NodeModel node, NodeModel nearestNode);

	public void onLongPress(NodeModel node);

	public void selectLink(LinkModel link, boolean singleTap);

	public boolean isLinkMode();
}
