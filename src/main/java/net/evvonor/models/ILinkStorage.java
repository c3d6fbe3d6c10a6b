/*
 * Stores links between nodes, looked up by a node's string ID as an end, a source or a
 * destination, or all at once as a map keyed by string; registerCollisions adds the links to a
 * collision controller.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.controllers.CollisionController;

public interface ILinkStorage
	{
	public void putLink(LinkModel linkModel);
	public void removeLink(LinkModel linkModel);
	public ArrayList<LinkModel> getLinks(String nodeID);
	public ArrayList<LinkModel> getLinksFromSource(String nodeID);
	public ArrayList<LinkModel> getLinksFromDestination(String nodeID);
	public HashMap<String, LinkModel> getLinks();
	public void registerCollisions(CollisionController collisionController);
	

	}
