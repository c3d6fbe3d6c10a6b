/*
 * Renames a node and restores the old text on undo. The old text is read at construction, and when
 * it equals the new text the command is made non-undoable and commit, rollback and the sync
 * request all do nothing. A real rename also redraws the node and clears its new flag.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

public class RenameCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand = null;	
	private NodeModel node;
	private String bText;
	private String aText;
	
	public RenameCommand(NodeModel node, String text) {
		this.node = node;
		bText = node.getText();
		aText = text;
		this.isDirty=true;
		// Comparing with equals requires the node's current text to be non-null.
		if( bText.equals(aText) ) {
			undoable=false;
		}
	}

	@Override
	public boolean commit(OperationController control) {
		
		if( !bText.equals(aText))
		{
			node.renameNode(aText);
			node.graphic.invalidate();
			// Only commit clears the new flag; rollback leaves it cleared.
			node.setNew(false);
		}
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		if( !bText.equals(aText))
		{ 
			node.renameNode(bText);
			node.graphic.invalidate();
		}
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		MeisterApi api=null;
		// No request is returned when the text is unchanged or when the node has a rename
		// listener; otherwise the cached "mm.ideas.change" request carries the new title.
		if ( !bText.equals(aText)  && node.getRenameListener()==null) {
			if( meisterCommand == null ) {
				meisterCommand = new MeisterApi();
				meisterCommand.getApiValues().put("method", "mm.ideas.change");
				meisterCommand.getApiValues().put("title", aText);
	
				String apiId = MeisterUtil.getMeisterId(node, node.getID());
				meisterCommand.getApiValues().put("idea_id", apiId);
			}
			api=meisterCommand;
		}
		return api;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}

}
