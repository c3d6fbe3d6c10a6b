/*
 * Pastes a node under a new parent as one undo step. An existing node (one with an ID) is moved,
 * while a node without an ID gets fresh IDs for its whole subtree and is inserted. The move or
 * insert runs as a non-undoable sub-command through the command controller and is kept so that the
 * sync-request methods can delegate to it. Afterwards the clipboard is either cleared or refilled
 * by a copy.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public class PasteCommand extends CommandModel implements IMeisterCommand {
	private InsertCommand ic;
	private MoveCommand mc;
	private IMeisterCommand meisterCommand = null;
	private NodeModel pNode;
	private NodeModel node;
	private boolean eraseCB;
	private MapModel mapModel;

	public PasteCommand(NodeModel pNode, NodeModel node, MapModel mapModel, boolean eraseCB) {
		this.pNode = pNode;
		this.node = node;
		isDirty = true;
		isRedraw = true;
		this.eraseCB = eraseCB;
		this.mapModel = mapModel;
	}

	@Override
	public boolean commit(OperationController control) {
		// A non-null ID selects the move path; a null ID selects the insert path.
		if (node.getID() != null) {
			mc = new MoveCommand(node, pNode, null, null);
			mc.undoable = false;
			meisterCommand = mc;
			control.getCommandController().execute(mc);
		} else {
			// IDs are generated for every node in the subtree before it is registered with the map
			// model and inserted.
			setNodeIds(node);
			mapModel.setNodeID(node, true);
			ic = new InsertCommand(node, pNode, null, null, true);
			ic.undoable = false;
			// The insert's own dirty and redraw flags are cleared; this command sets isDirty and
			// isRedraw itself.
			ic.isDirty = false;
			ic.isRedraw = false;
			ic.isQuickRedraw=false;
			meisterCommand = ic;
			control.getCommandController().execute(ic);
		}
		// This local map model comes from the controller and shadows the field of the same name.
		MapModel mapModel = control.getMapModel();
		mapModel.state.setLastNewNode(node);
		
		// With eraseCB the clipboard node is cleared; otherwise a non-undoable CopyCommand runs on
		// the pasted node.
		if (eraseCB) {
			mapModel.state.setCbNode(null);
		} else {
			CopyCommand cc = new CopyCommand(node);
			cc.undoable = false;
			control.getCommandController().execute(cc);
		}
		return true;
	}

	/**
	 * Walks the subtree depth-first; a node with a null subNodes list ends its branch.
	 */
	private void setNodeIds(NodeModel node) {
		node.setID(node.generateID());
		if (node.subNodes != null) {
			for (NodeModel sNode : node.subNodes) {
				setNodeIds(sNode);
			}
		} else {
			return;
		}
	}

	@Override
	public boolean rollback(OperationController control) {
		// Undo removes the pasted node without touching links, clears the last-new-node marker and
		// puts the node back as the clipboard node.
		RemoveCommand rc = new RemoveCommand(node, false, null);
		rc.undoable = false;
		control.getCommandController().execute(rc);
		control.getMapModel().state.setLastNewNode(null);
		control.getMapModel().state.setCbNode(node);
		return true;
	}

	/**
	 * meisterCommand is set only by commit, so this and getSupportCommands must be called after
	 * commit.
	 */
	@Override
	public MeisterApi getMeisterCommand() {
		
		if (node.dock != null) {
			node.dock.invalidate();
		}
		return meisterCommand.getMeisterCommand();
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		if (node.dock != null) {
			node.dock.invalidate();
		}
		return meisterCommand.getSupportCommands();
	}

}
