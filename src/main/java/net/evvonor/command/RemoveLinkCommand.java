/*
 * Removes a link between two nodes through the operation controller and adds it back on undo.
 * getMeisterCommand builds one "mm.connections.delete" request naming the remote IDs of the link's
 * source and destination nodes, creating it on first call and returning the same object
 * afterwards.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.LinkModel;

public class RemoveLinkCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand;
	private LinkModel link;

	public RemoveLinkCommand(LinkModel link) {
		this.link = link;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController control) {
		control.removeLink(link);
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		control.addLink(link);
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		if (meisterCommand == null) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method", "mm.connections.delete");

			// Each endpoint's local ID is mapped to its remote ID separately, so both endpoint
			// nodes must be reachable from the link.
			meisterCommand.getApiValues().put("from_id",
					MeisterUtil.getMeisterId(link.getSourceNode(), link.getSourceNode().getID()));
			meisterCommand.getApiValues().put("to_id",
					MeisterUtil.getMeisterId(link.getDestinationNode(), link.getDestinationNode().getID()));
		}
		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}
}
