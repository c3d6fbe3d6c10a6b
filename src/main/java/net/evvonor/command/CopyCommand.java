package net.evvonor.command;

import net.evvonor.App;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

/*
 * Command to copy a node into the clipboard
 * It checks for exiting clipboard contents and store in case of a rollback
 */
public class CopyCommand extends CommandModel {
	private NodeModel node;
	private NodeModel cbNodeBefore;

	public CopyCommand(NodeModel node) {
		this.node = node;
		isDirty = true;
	}

	/**
	 * Clones the node deeply so later edits to the map do not alter the clipboard copy.
	 */
	public boolean commit(OperationController control) {
		NodeModel clone = node.clone(true);
		// The old clipboard node is kept so rollback can put it back.
		cbNodeBefore = control.getMapModel().state.getCbNode();
		App.clipboardNode = clone;
		return true;
	}

	public boolean rollback(OperationController control) {
		control.getMapModel().state.setCbNode(cbNodeBefore);
		App.clipboardNode = cbNodeBefore;
		return true;
	}
}
