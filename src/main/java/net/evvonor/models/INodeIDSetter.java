/*
 * Assigns and removes string IDs on nodes, and resolves an ID back to its node.
 */
package net.evvonor.models;

public interface INodeIDSetter
	{
	public void setNodeID(NodeModel nodeModel, boolean flag);
	public NodeModel getNode(String id);
	public void unsetNodeID(NodeModel nodeModel, boolean flag);
	
	}
