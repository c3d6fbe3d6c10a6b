/*
 * Contract for commands that can produce a copy of themselves aimed at another node.
 */
package net.evvonor.command;

import net.evvonor.models.NodeModel;

public interface IRepeatCommand {
	public abstract CommandModel copy(NodeModel onNode);
}
