/*
 * Integer codes for a node's state, held in NodeModel.state.
 */
package net.evvonor.models;

public class NodeState {
	public static final int NONE = 0;
	public static final int SELECTED = 1;
	public static final int DRAGGED = 2;
	public static final int HIGHLIGHT = 3;
}
