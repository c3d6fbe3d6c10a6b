/*
 * Moves a node to a new parent or dock position as one undoable step. The step is a non-undoable
 * RemoveCommand followed by a non-undoable, style-preserving InsertCommand, and both are kept so
 * rollback can undo them. getMeisterCommand reads the node's current dock node as the new parent
 * and its index there as the rank, and returns null when the node has no dock node.
 */
package net.evvonor.command;

import android.graphics.Rect;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;

public class MoveCommand extends CommandModel implements IMeisterCommand {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	private Rect pos;
	public boolean preserveStyle;
	private MeisterApi meisterCommand = null;
	private RemoveCommand remove = null;
	private InsertCommand insert = null;

	public MoveCommand(NodeModel node, NodeModel pNode, Rect position,
			DockModel dock) {

		this.node = node;
		this.pNode = pNode;
		this.dock = dock;
		this.pos = position;
		this.isDirty = true;
	}

	public boolean commit(OperationController control) {
		// Remove the node
		this.remove = new RemoveCommand(node, false, null);
		this.remove.undoable = false;
		control.getCommandController().execute(remove);

		// Insert the node into an existing location on the tree
		// Method uses the insert command
		this.insert = new InsertCommand(node, pNode, pos, dock, true);
		this.insert.undoable = false;
		control.getCommandController().execute(insert);

		return true;
	}

	public boolean rollback(OperationController control) {
		// These are undone in the reverse of commit order; commit must have run first, or both
		// fields are still null.
		this.insert.rollback(control);
		this.remove.rollback(control);
		// Clear old state
		control.getMapModel().state.setLastNewNode(null);
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		MeisterApi meisterCommand = null;
		if (node.dock == null || node.dock.node == null) {
			// No parent dock node, nothing to send
		} else {
			if (this.meisterCommand == null) {
				this.meisterCommand = new MeisterApi();
				this.meisterCommand.getApiValues().put("method",
						"mm.ideas.move");
				this.meisterCommand.getApiValues().put(
						"parent_id",
						MeisterUtil.getMeisterId(node.dock.node,
								node.dock.node.getID()));
				// The rank is the node's index among the dock node's sub nodes, so a third child
				// gives "2"; it is -1 if the node is not in that list.
				this.meisterCommand
						.getApiValues()
						.put("rank",
								new Integer(node.dock.node.subNodes
										.indexOf(node)).toString());
				this.meisterCommand.getApiValues().put(
						"idea_id",
						MeisterUtil.getMeisterId(node, node.getID()));
			}
			meisterCommand = this.meisterCommand;
		}

		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}
}
