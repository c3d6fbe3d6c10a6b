/*
 * Moves a node one place up among its siblings by running a non-undoable MoveCommand into the same
 * dock and parent. It needs an upper sibling, a parent and a dock, checked by isSafe. Undo runs a
 * ShiftDownCommand built from the node's position at that time.
 */
package net.evvonor.command;

import android.graphics.Rect;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;

public class ShiftUpCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;

	public ShiftUpCommand(NodeModel node) {
		if (node != null) {
			this.node = node;
			this.pNode = node.parentNode;
			this.dock = node.dock;
			this.isDirty = true;
		}
	}

	public boolean isSafe() {
		return node.getUp() != null && this.pNode != null && this.dock != null;
	}

	@Override
	public boolean commit(OperationController control) {
		if (!isSafe()) {
			return false;
		} else {
			Rect pos = new Rect(node.getUp().bounds);
			// The target is the upper sibling's rectangle with its top raised by one, so a sibling
			// top of 100 gives a target top of 99.
			pos.top -= 1;
			MoveCommand mnc = new MoveCommand(node, dock.node, pos, dock);
			mnc.undoable = false;
			control.getCommandController().execute(mnc);
			return true;
		}
	}

	@Override
	public boolean rollback(OperationController control) {
		ShiftDownCommand sdc = new ShiftDownCommand(node);
		sdc.undoable = false;
		control.getCommandController().execute(sdc);
		return true;
	}
}
