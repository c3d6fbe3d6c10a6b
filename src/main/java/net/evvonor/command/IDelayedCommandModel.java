package net.evvonor.command;

import net.evvonor.models.NodeModel;

/* 
 *  Interface for commands which use the currently selected node at the end of a long click 
 *  event i.e. commands that use the inline menu.
 *  Any command using this interface should only be placed into the command controller when
 *  a hide or commit event is fired
 */
public interface IDelayedCommandModel {
	/**
	 * Called with the node selected when the inline menu closes, before the command is queued.
	 */
	public void setSelectedNode(NodeModel node);

	public CommandModel getCommand();
}
