package net.evvonor.command;

import java.util.ArrayList;

/**
 * Commands that can be mirrored to the Mindmeister service.
 */
public interface IMeisterCommand {
	public abstract MeisterApi getMeisterCommand();

	/*
	 * Get an array of support commands (can be null if there is no support
	 * support commands required for this command except for when the parent
	 * cannot be found in the mapping.
	 */
	public abstract ArrayList<MeisterApi> getSupportCommands();
}
