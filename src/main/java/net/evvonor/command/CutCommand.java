/*
 * Cuts a node: commit removes it through a non-undoable RemoveCommand and makes it the map state's
 * clipboard node, saving the previous clipboard node. Rollback reinserts the node with a
 * style-preserving, non-undoable InsertCommand and then restores the old clipboard node.
 */
package net.evvonor.command;

import android.graphics.Rect;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

/*
 * Command to cut a node into the clipboard
 * It sets the clipboard and checks for exiting clipboard contents in case of a rollback
 */
public class CutCommand extends CommandModel {
	private NodeModel node;
	private NodeModel cbNodeBefore;
	private NodeModel pNode;
	private DockModel dock;
	private RemoveCommand rc;
	private Rect pos;

	public CutCommand(NodeModel node) {
		this.node = node;
		// Parent, dock and bounds are captured before removal, because rollback needs them to put
		// the node back in the same place.
		pNode = node.parentNode;
		dock = node.dock;
		pos = node.bounds;
		isDirty = true;
	}

	public boolean commit(OperationController control) {
		rc = new RemoveCommand(node, false, null);
		rc.undoable = false;
		control.getCommandController().execute(rc);
		MapModel mapModel = control.getMapModel();
		cbNodeBefore = mapModel.state.getCbNode();
		mapModel.state.setCbNode(node);
		
		return true;
	}

	public boolean rollback(OperationController control) {
		InsertCommand ic = new InsertCommand(node, pNode, pos, dock, true);
		ic.undoable = false;
		control.getCommandController().execute(ic);
		control.getMapModel().state.setCbNode(cbNodeBefore);
		
		return true;
	}
}
