package net.evvonor.command;

import net.evvonor.controllers.OperationController;

/* Base class for all commands */
public abstract class CommandModel implements ICommandModel {
	/* Is this command undoable? True by default but can be turned off */
	public boolean undoable = true;

	/* Does this command change the state of a map? */
	public boolean isDirty = false;

	/* Does this command need the entire map be layed out and redrawn? */
	public boolean isRedraw = false;

	/* Does this command need the only a small part of the map be redrawn? */
	public boolean isQuickRedraw = false;

	/**
	 * Returns false when nothing was changed.
	 */
	public abstract boolean commit(OperationController control);

	public abstract boolean rollback(OperationController control);
	
}
