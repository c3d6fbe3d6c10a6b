/*
 * Gathers parsed master nodes, links and map-level attributes, then builds a MapModel from them.
 * toMapModel resets App.stagedNodeCount, converts the first master's tree and then every link.
 * getNodeForStyle and getLinkForStyle find a staged node or link by style id. The node search goes
 * depth-first over each master and records every style id it passes in mCachedNodes, so later
 * lookups for those ids skip the walk.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.evvonor.App;

public class StagingMap {
	
	private static final String TAG = "StagingMap";

	public static enum Attribute {BG_COLOUR}

	/**
	 * Maps a style id to the first staged node seen with it during a search; only findStagingNode
	 * fills it.
	 */
	private HashMap<String,StagingNode> mCachedNodes = new HashMap<String,StagingNode>();
	private HashMap<String,StagingLink> mCachedLinks = new HashMap<String,StagingLink>();
	
	private ResourceModel resource = null;
	
	ArrayList<StagingNode> nodes = new ArrayList<StagingNode>();
	ArrayList<StagingLink> links = new ArrayList<StagingLink>();

	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute,ArrayList<String>>();

	public StagingMap(ResourceModel resource) {
		
		this.resource = resource;
		
	}

	public void addMaster(StagingNode master) {
		
		master.setMaster(true);
		this.nodes.add(master);
	}
	
	public void addLink(StagingLink link) {
	
		this.links.add(link);
	}

	public void setAttribute(Attribute attrib, String value) {

		log(attrib,value);
		this.addSingleAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) {

		log(attrib,value.toString());
		this.addSingleAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Boolean value) {

		log(attrib,value.toString());
		this.addSingleAttribute(attrib, value.toString());
	}

	private void addSingleAttribute(Attribute attribute, String value) {

		ArrayList<String> singleton = new ArrayList<String>();
		singleton.add(value);
		attributes.put(attribute, singleton);	
	}

	private String getAttribute(Attribute attribute) {

		return (!this.attributes.containsKey(attribute)) ? null : attributes.get(attribute).get(0); 
	}

	public MapModel toMapModel() {

		MapModel map = new MapModel();
		
		map.resource = resource;
		
		String sColour = this.getAttribute(Attribute.BG_COLOUR);
		
		if (sColour != null) 
			map.style.bgColour = new Integer(sColour);
		
		// Reset here because each StagingNode.toNodeModel call increments it, so afterwards it
		// equals the number of nodes converted.
		App.stagedNodeCount = 0;
		
		// Needs at least one master, since an empty list throws IndexOutOfBoundsException. Masters
		// after the first are not converted.
		NodeModel master = nodes.get(0).toNodeModel(map);
		map.floatingNodes.add(master);
	
		for (StagingLink sLink : this.links) {
			
			LinkModel link = sLink.toLinkModel(map);
			
			map.linkStorage.putLink(link);
		}
		
		return map;
	}

	private void log(Attribute attribute,String value) {
	}

	public StagingNode getNodeForStyle(String styleId) {
		
		StagingNode sNode;
		StagingNode nMatch;
		
		// On a cache miss each master tree is walked in order and the first match is returned. A
		// null styleId finds nothing because findStagingNode returns null for it.
		if (!this.mCachedNodes.containsKey(styleId)) {
			
			Iterator<StagingNode> nIter = nodes.iterator();

			while (nIter.hasNext()) {
				
				sNode = nIter.next();
				
				if ((nMatch = this.findStagingNode(sNode, styleId)) != null)
					return nMatch;
			}
			
		} else
			return this.mCachedNodes.get(styleId);
		
		return null;
	}

	public StagingLink getLinkForStyle(String styleId) {
		
		return this.findStagingLink(styleId);

	}

	private StagingNode findStagingNode(StagingNode node,String styleId) {

		if (styleId == null) 
			return null;
		
		StagingNode sNode;
		StagingNode nMatch;
		
		if (node.getStyleId() != null) {
		
			String nodeStyleId = node.getStyleId();
		
			// The first node seen for a style id keeps the cache entry. The walk continues into
			// subnodes only when this node does not match.
			if (!this.mCachedNodes.containsKey(nodeStyleId))
				this.mCachedNodes.put(nodeStyleId, node);
		
			if (styleId.equals(nodeStyleId))
				return node;
		}
			
		if (node.hasSubNodes()) {

			Iterator<StagingNode> nIter = node.getSubnodes().iterator();
			
			while(nIter.hasNext()) {
			
				sNode = nIter.next();
				
				if ((nMatch = this.findStagingNode(sNode, styleId)) != null) 
					return nMatch;
			}	
		}
		
		return null;
	}

	private StagingLink findStagingLink(String styleId) {

		// Linear scan in insertion order that returns the first link whose style id is equal; no
		// cache is used.
		Iterator<StagingLink> lIter = this.links.iterator();
		StagingLink mLink;
		
		while(lIter.hasNext()) {
			
			mLink = lIter.next();

			if ((mLink.getStyleId() != null) && (mLink.getStyleId().equals(styleId)))
				return mLink;
		}
		
		return null;
	}
	
}
