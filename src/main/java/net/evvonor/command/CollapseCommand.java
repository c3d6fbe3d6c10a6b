/*
 * Collapses or expands a dock, and can cascade the same change through every sub node's primary
 * and secondary docks. Each cascaded change runs through the command controller as its own
 * non-undoable CollapseCommand and is kept in subs, so rollback restores this dock and then asks
 * each sub-command to restore its own dock. getMeisterCommand builds the cloud toggle call once,
 * from the dock's collapsed state.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.NodeModel;

public class CollapseCommand extends CommandModel implements IMeisterCommand {
	private MeisterApi meisterCommand;
	private boolean applySub = false;
	private DockModel dock;
	private boolean collapse;
	private boolean before;
	private ArrayList<CollapseCommand> subs = new ArrayList<CollapseCommand>();

	public CollapseCommand(DockModel dock, boolean collapse, boolean applySub) {
		this.dock = dock;
		this.collapse = collapse;
		// This is captured in the constructor, so rollback restores the state from before this
		// command was created.
		before = dock.collapsed;
		this.applySub = applySub;
		undoable = true;
		isDirty = true;
	}

	public boolean commit(OperationController control) {
		dock.setCollapsed(collapse);
		
		// Collapse nodes subnodes if applySub is true
		if (applySub && dock.node != null && dock.node.subNodes != null) {		
			for (NodeModel sNode : dock.node.subNodes) {
				// Each sub-command recurses with applySub, so the whole subtree is covered; subs
				// holds only direct children, and their own rollbacks undo deeper levels.
				doSub(control, sNode.pDock, collapse, applySub);
				if (sNode.sDock != null) {
					doSub(control, sNode.sDock, collapse, applySub);					
				}
			}
		}

		return true;
	}
	
	private void doSub(OperationController control, DockModel dock, boolean collapse, boolean applySub) {
		CollapseCommand cc = new CollapseCommand(dock, collapse, applySub);
		cc.undoable = false;
		subs.add(cc);
		control.getCommandController().execute(cc);
	}

	public boolean rollback(OperationController control) {
		// Each child dock gets back its own old state from the sub-command that changed it.
		dock.setCollapsed(before);
		for (CollapseCommand cc : subs) {
			cc.rollback(control);
		}

		return true;
	}

	@Override
	public MeisterApi getMeisterCommand() {
		if (meisterCommand == null) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method",
					"mm.ideas.toggleClosed");
	    	meisterCommand.getApiValues().put("idea_id", MeisterUtil.getMeisterId(dock.node, dock.node.getID()));
	    	// This is read when the call is first built and cached afterwards, so it reflects the
	    	// dock state at that moment.
	    	meisterCommand.getApiValues().put("closed",
					this.dock.collapsed ? "1" : "0");
		}

		return this.meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}
}
