/*
 * Removes a node from the map, optionally taking its links with it, and restores both on undo. The
 * constructor captures the parent, dock, bounds and, when asked, the node's links, because commit
 * detaches the node and those can no longer be read from it. Link changes go through the command
 * controller as non-undoable sub-commands, so the whole removal undoes as one step.
 * getMeisterCommand builds and caches one "mm.ideas.delete" request.
 */
package net.evvonor.command;

import android.graphics.Rect;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.ILinkStorage;
import net.evvonor.models.LinkModel;
import net.evvonor.models.NodeModel;

public class RemoveCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand = null;
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	private Rect pos;
	private ArrayList<LinkModel> links;
	private boolean removeLinks;

	/**
	 * linkStorage is read only when removeLinks is true; callers passing false may pass null.
	 */
	public RemoveCommand(NodeModel node, boolean removeLinks, ILinkStorage linkStorage) {
		this.node = node;
		this.pNode = node.parentNode;
		this.dock = node.dock;
		// The bounds are copied, so rollback inserts at the position the node had before removal.
		this.pos = new Rect(node.bounds);
		this.isDirty = true;
		this.removeLinks = removeLinks;
		if (removeLinks) {
			links = new ArrayList<LinkModel>();
			// The links are gathered into a list owned by this command, so commit and rollback
			// iterate this snapshot instead of the storage's own collection.
			links.addAll(linkStorage.getLinks(node.getID()));
		}
	}

	@Override
	public boolean commit(OperationController control) {
		// The links are removed while the node's ID still resolves, then the node; rollback
		// reverses this, inserting the node before re-adding links so each link has endpoints.
		if (removeLinks) {
			for (LinkModel link : links) {
				// Each link is removed by its own non-undoable command, keeping the link changes
				// out of the undo history.
				RemoveLinkCommand rlc = new RemoveLinkCommand(link);
				rlc.undoable = false;
				control.getCommandController().execute(rlc);
			}
		}
		control.removeNode(node);
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		// Reinsertion uses the saved parent, bounds and dock rather than the node's current
		// fields, which removal may have changed.
		InsertCommand ic = new InsertCommand(node, pNode, pos, dock, true);
		ic.undoable = false;
		control.getCommandController().execute(ic);
		if (removeLinks) {
			for (LinkModel link : links) {
				InsertLinkCommand ilc = new InsertLinkCommand(link);
				ilc.undoable = false;
				control.getCommandController().execute(ilc);
			}
			return true;
		}
		return true;
	}

	/**
	 * Besides the remote ID and title sent in the request, the node's local ID is stored among the
	 * internal values alongside it.
	 */
	@Override
	public MeisterApi getMeisterCommand() {
		if (meisterCommand == null) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method", "mm.ideas.delete");
			meisterCommand.getApiValues().put("title", node.getText());
			meisterCommand.getApiValues().put("idea_id", MeisterUtil.getMeisterId(node, node.getID()));
			meisterCommand.getInternalValues().put("idea_id", node.getID());
		}
		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}
}
