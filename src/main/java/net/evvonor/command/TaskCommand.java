/*
 * Sets or replaces a node's task and puts the previous task back on undo, resizing and redrawing
 * the node each time. setSelectedNode records both the node and its current task as the before
 * state, and the constructor uses it the same way. No sync request is produced, and getCommand
 * returns the command itself.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;
import net.evvonor.models.TaskModel;

public class TaskCommand extends CommandModel implements IMeisterCommand, IDelayedCommandModel {
	private NodeModel node;
	private TaskModel bTask;
	private TaskModel aTask;

	public TaskCommand(NodeModel node, TaskModel task) {
		this.setSelectedNode(node);
		aTask = task;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController control) {
		node.setTask(aTask);
		node.graphic.resize();
		node.graphic.invalidate();
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		node.setTask(bTask);
		node.graphic.resize();
		node.graphic.invalidate();
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		return null;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}

	@Override
	public void setSelectedNode(NodeModel node) {
		// A null node is ignored, leaving the earlier node and before-task in place.
		if (node != null) {
			this.node = node;
			bTask = node.getTask();
		}
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}
}
