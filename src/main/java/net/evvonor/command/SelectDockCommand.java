/*
 * Selects a dock through the operation controller and asks for a redraw; it is not undoable and
 * its rollback does nothing.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;

public class SelectDockCommand extends CommandModel {
	private DockModel dock;

	public SelectDockCommand(DockModel dock) {
		this.dock = dock;
		this.undoable = false;
		this.isRedraw = true;
	}

	@Override
	public boolean commit(OperationController control) {
		control.selectDock(dock);
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		return true;
	}
}
