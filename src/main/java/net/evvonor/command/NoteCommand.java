/*
 * Changes a node's note, keeping the previous rich content so the change can be undone. The
 * constructor fixes both before and after values, so commit and rollback only swap them on the
 * node. getMeisterCommand builds one "mm.ideas.change" request for that fixed new note and caches
 * it.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.App;
import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

public class NoteCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand = null;	
	private NodeModel node;
	private String bNote;
	private String aNote;
	
	public NoteCommand(NodeModel node, String note) {
		this.node = node;
		// The before value is read straight from the node's richContent field at construction, so
		// rollback restores the note as it was when the command was created.
		bNote = node.richContent;
		// A whitespace-only note such as "   " trims to length 0 and becomes null, so the edit
		// stores no note rather than blanks.
		if( note!= null && note.trim().length() == 0) {
			note=null;
		}
		note = App.makeXMLSafe(note); 
		aNote = note;
		isDirty=true;
	}

	@Override
	public boolean commit(OperationController control) {
		node.setNote(aNote);
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		node.setNote(bNote);
		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		// The request is built on first call and reused; aNote never changes after construction,
		// so the cached values stay current.
		if( meisterCommand == null ) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method", "mm.ideas.change");
			meisterCommand.getApiValues().put("note", aNote);

			// The node's local ID is mapped to the remote idea ID that the request addresses.
			String apiId = MeisterUtil.getMeisterId(node, node.getID());
			meisterCommand.getApiValues().put("idea_id", apiId);
		}
		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}

}
