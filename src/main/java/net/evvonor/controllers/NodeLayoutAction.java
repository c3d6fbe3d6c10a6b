package net.evvonor.controllers;

import net.evvonor.command.MeisterApi;
import net.evvonor.models.NodeModel;

/**
 * Sets the API values for a node's position change. This occurs after the
 * Node position has changed in the client. The API values are later passed to
 * the parsers to update the server.
 * 
 */
public class NodeLayoutAction {
	private static final String TAG = "NodeLayoutAction";

	/**
	 * Server position is derived from absolute bounds. Example: left 300, width 100, top 90,
	 * height 40 gives x = 300 - 100 = 200 and y = 90/3 - 20 = 10. For left <= 0, x = left.
	 */
	public void onAfterLayout(NodeModel node, MeisterApi command) {

		int nOffsetX = node.absBounds.width();
		// Integer division; an odd height loses the half.
		int nOffsetY = -(node.absBounds.height() / 2);

		if (node.absBounds.left > 0) {

			nOffsetX = -nOffsetX;
		} else {
			nOffsetX = 0;
		}
		
		command.getApiValues().put("x_pos",
				new Integer(node.absBounds.left + nOffsetX).toString());

		command.getApiValues().put("y_pos",
				new Integer((node.absBounds.top / 3) + nOffsetY).toString());
	}

}
