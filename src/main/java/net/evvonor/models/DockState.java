/*
 * Integer constants for DockModel.state: plain or highlighted.
 */
package net.evvonor.models;

public class DockState
	{
	public static final int NONE = 0;
	public static final int HIGHLIGHTED = 1;
	}
