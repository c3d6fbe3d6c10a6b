/*
 * Points the map's focus node at the given node and asks for a full redraw; the command is marked
 * not undoable, and its rollback changes nothing.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

public class CentreNodeCommand extends CommandModel implements IDelayedCommandModel {
	private NodeModel node;

	public CentreNodeCommand(NodeModel node) {
		this.node = node;
		undoable = false;
		isRedraw = true;
	}

	public boolean commit(OperationController control) {
		control.getMapModel().focusNode = node;

		return true;
	}

	public boolean rollback(OperationController control) {
		return true;
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}

	/**
	 * Empty, because the node is fixed by the constructor.
	 */
	public void setSelectedNode(NodeModel node) {
	}
}
