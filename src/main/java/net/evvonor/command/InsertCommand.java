package net.evvonor.command;

import android.graphics.Rect;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.views.graphics.NodeTextGraphic;

/**
 * Places a node, with its subtree, under a parent or in a dock and reports each new node to
 * Mindmeister.
 */
public class InsertCommand extends CommandModel implements IMeisterCommand {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	private Rect pos;
	public boolean preserveStyle;
	private NodeStyle style;
	private ArrayList<MeisterApi> insertCommands = null;

	public InsertCommand(NodeModel node, NodeModel pNode, Rect position, DockModel dock, boolean preserveStyle) {

		this.node = node;
		this.pNode = pNode;
		this.dock = dock;
		this.pos = position;
		this.isDirty = true;
		this.preserveStyle = preserveStyle;

		// Style is copied at construction so it can be reapplied after the node is attached and
		// restyled by its new parent.
		if (preserveStyle) {
			// Keep a copy of the original node's style
			style = new NodeStyle(node.style);
		}
	}

	public boolean commit(OperationController control) {
		
		// If the parent node is not a root node recreate the graphic
		
		if (pNode != null && pNode.parentNode != null) {
			// reattach graphic
			node.graphic = new NodeTextGraphic(node);
			node.applyStyle();	
		}

		// Insert the node into an existing location on the tree
		if (this.dock == null) {
			// append to the parent node
			control.appendNode(pNode, node);
		} else {
			// insert into the dock at the given position
			control.appendNodeToDock(dock, node, pos);
		}

		// Store last new node in the state of the map
		control.getMapModel().state.setLastNewNode(node);

		// Reset ID
		control.getMapModel().setNodeID(node, true);
		
		// Restore style to this node if required
		if (preserveStyle) {
			// Reapplied through a non-undoable sub-command so this insert stays a single undo
			// step.
			StyleCommand sc = new StyleCommand(node, style, false);
			sc.undoable = false;
			control.getCommandController().execute(sc);
		}
			
		// Invalidate the dock if there is one
		if (node.dock != null) {
			node.dock.invalidate();
		}
			
		// Resize graphic
		node.graphic.resize();

		return true;
	}

	public boolean rollback(OperationController control) {
		// Just remove the nodes
		RemoveCommand rc = new RemoveCommand(node, false, null);
		rc.undoable = false;
		control.getCommandController().execute(rc);

		// Clear old state
		control.getMapModel().state.setLastNewNode(null);
		
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		// Built once, parent before children, so every parent insert precedes the inserts of its
		// subnodes.
		if (insertCommands == null) {
			insertCommands = new ArrayList<MeisterApi>();

			// Drill down through node and sub nodes creating meister create
			// commands; a node put in a dock goes under the dock's node
			drillSubInserts(node, dock == null ? pNode : dock.node, insertCommands);
		}

		// The first insert is the main insert for this node
		return insertCommands.get(0);
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {

		// The rest of the list, or null when there are no subnodes; call after getMeisterCommand,
		// which fills the list.
		return insertCommands.size() > 1 ? new ArrayList<MeisterApi>(
				insertCommands.subList(1, insertCommands.size())) : null;
	}

	private void drillSubInserts(NodeModel thisNode, NodeModel parentNode,
			ArrayList<MeisterApi> inserts) {
		inserts.add(createMeisterInsert(thisNode, parentNode));

		// Process any sub nodes
		if (thisNode.subNodes != null) {
			for (NodeModel sNode : thisNode.subNodes) {
				drillSubInserts(sNode, thisNode, inserts);
			}
		}

	}

	/**
	 * Build an insert node command
	 * 
	 * @param iNode
	 *            (new) node we are inserting
	 * @param pNode
	 *            previous node that becomes the parent (new or existing on the
	 *            map)
	 */
	private MeisterApi createMeisterInsert(NodeModel iNode, NodeModel pNode) {
		MeisterApi meisterCommand = new MeisterApi();
		meisterCommand.getApiValues().put("method", "mm.ideas.insert");
		meisterCommand.getApiValues().put("title", iNode.getText());
		meisterCommand.getApiValues().put("parent_id",
				MeisterUtil.getMeisterId(pNode, pNode.getID()));

		// This map is used by the logger to supplement the lost values for this
		// MeisterApi from the cursor that was stored in the db
		meisterCommand.getInternalValues().put("idea_id", iNode.getID());

		// Update listeners
		meisterCommand.setUpdateListener("node", iNode.getID(), "onLayout",
				"updateInsertPos");
		meisterCommand.setUpdateListener("node", iNode.getID(), "onRename",
				"updateInsertTitle");

		return meisterCommand;
	}
}
