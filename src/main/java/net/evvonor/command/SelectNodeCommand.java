/*
 * Selects a node as a non-undoable, redrawing command. If the node is already selected, commit
 * skips the selection and turns the redraw off, but still invalidates the node's graphic.
 * getCommand returns the command itself, and setSelectedNode ignores its argument.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

public class SelectNodeCommand extends CommandModel implements IDelayedCommandModel {
	private NodeModel node;

	public SelectNodeCommand(NodeModel node) {
		this.node = node;
		this.undoable = false;
		this.isRedraw = true;
	}

	@Override
	public boolean commit(OperationController control) {
		if (control.getMapModel().state.getSelectedNode() == node)
			isRedraw = false;
		else
			control.selectNode(node);

		// The null check lets a null node reach selection without invalidating any graphic.
		if (node != null)
			node.graphic.invalidate();

		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		node.graphic.invalidate();
		return true;
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}

	@Override
	public void setSelectedNode(NodeModel node) {
	}
}
