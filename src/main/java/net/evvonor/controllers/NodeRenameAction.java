package net.evvonor.controllers;

import net.evvonor.command.MeisterApi;
import net.evvonor.models.NodeModel;

/**
 * Sets the API values for a node's title change. This occurs after the Node
 * has finished being edited in the client. The API values are later passed to
 * the parsers to update the server.
 * 
 */
public class NodeRenameAction {
	private static final String TAG = "NodeRenameAction";

	/**
	 * Always returns true; the text is stored as-is, including null.
	 */
	public boolean onRename(NodeModel node, MeisterApi command) {
		command.getApiValues().put("title", node.getText());
	
		return true;
	}
}
