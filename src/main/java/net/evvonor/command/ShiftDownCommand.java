/*
 * Moves a node one place down among its siblings by running a non-undoable MoveCommand into the
 * same dock and parent. It needs a lower sibling, a parent and a dock, checked by isSafe. Undo
 * runs a ShiftUpCommand, which reads the node's position as it is then.
 */
package net.evvonor.command;

import android.graphics.Rect;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;

public class ShiftDownCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	
	public ShiftDownCommand(NodeModel node) {
		if( node != null) {
			this.node = node;
			this.pNode = node.parentNode;
			this.dock = node.dock;
			this.isDirty=true;
		}
	}
	
	public boolean isSafe() {
		return node.getDown() != null && this.pNode != null && this.dock != null;
	}
	
	@Override
	public boolean commit(OperationController control) {
		if( isSafe() ) {
			// The target starts a full sibling-height below the lower sibling: bounds with top 100
			// and bottom 140 give a target spanning 140 to 180.
			Rect pos = new Rect(node.getDown().bounds);
			pos.offset(0, node.getDown().bounds.height());
			MoveCommand mnc = new MoveCommand(node, dock.node, pos, dock);
			mnc.undoable = false;
			control.getCommandController().execute(mnc);
			return true;
		}
		// false signals that nothing moved, because the node has no lower sibling, parent or dock.
		return false;
	}

	@Override
	public boolean rollback(OperationController control) {
		ShiftUpCommand suc = new ShiftUpCommand(node);
		suc.undoable=false;
		control.getCommandController().execute(suc);
		return true;
	}

}
