/*
 * Contract for commands that can be applied and undone through an operation controller.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;

public interface ICommandModel {
	public boolean commit(OperationController control);

	public boolean rollback(OperationController control);
}
