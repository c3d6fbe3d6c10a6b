/*
 * Adds a link between two nodes and builds the matching cloud connection call. Commit refuses a
 * link whose source and destination IDs are equal and then returns false; rollback removes the
 * link. getMeisterCommand builds the call from the source and destination nodes once and caches
 * it, and no support commands are needed.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.LinkModel;

public class InsertLinkCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand;
	private LinkModel link;


	public InsertLinkCommand(LinkModel link) {
		this.link = link;
		this.isDirty = true;
	}

	public boolean commit(OperationController control) {
		boolean isAdded = false;
		
		// Don't allow links from a node to itself
		if (!link.getSourceID().equals(link.getDestinationID())) {
			control.addLink(link);
			isAdded = true;
		}

		// A false result tells the caller that nothing was added, as happens when both IDs name
		// the same node.
		return isAdded;
	}

	public boolean rollback(OperationController control) {
		control.removeLink(link);
		
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		if (meisterCommand == null) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method", "mm.connections.add");
			meisterCommand.getApiValues().put("from_id", MeisterUtil.getMeisterId(link.getSourceNode(), link.getSourceNode().getID()));
			meisterCommand.getApiValues().put("to_id", MeisterUtil.getMeisterId(link.getDestinationNode(), link.getDestinationNode().getID()));
		}

		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}
}
