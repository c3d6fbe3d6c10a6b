/*
 * Holds one parsed topic as string attributes plus staged children and an optional staged task,
 * and converts that tree into NodeModel objects. Each attribute key keeps every value added, in
 * order. Most apply steps read only the first value, while icons use them all. toNodeModel builds
 * the node and converts children recursively, then applies each attribute group, attaches the
 * task, calls applyStyle and resizes the graphic.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.App;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeMasterGraphic;
import net.evvonor.views.graphics.NodeOvalGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

public class StagingNode {

	private static final String TAG = "StagingNode";

	public static enum Attribute {TEXT,NODE_ID,NODE_NOTES,FONT_SIZE,FONT_COLOUR,FONT_ITALIC,FONT_BOLD,FONT_STRIKE,
		OFFSET_X,OFFSET_Y,COLLAPSED,SUB_TOPIC_SHAPE,TOPIC_COLOR,COLOR,ICONS,HYPERLINK,STYLE_ID}

	private ArrayList<StagingNode> subNodes = null;
	private StagingTask mTask = null;
	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute,ArrayList<String>>();
	private boolean isMaster = false;

	public void setAttribute(Attribute attrib, String value) {

		log(attrib,value);
		this.addAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) {

		log(attrib,value.toString());
		this.addAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Float value) {

		log(attrib,value.toString());
		this.addAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Boolean value) {

		log(attrib,value.toString());
		this.addAttribute(attrib, value.toString());
	}
	
	public void toNodeModel() {
		
	}

	/**
	 * Appends rather than replaces, so setting TEXT twice keeps both values and getFirstAttribute
	 * returns the earlier one.
	 */
	private void addAttribute(Attribute attribute, String value) {

		ArrayList<String> values = this.attributes.get(attribute);

		if (values == null) {

			values = new ArrayList<String>();
			this.attributes.put(attribute, values);	
		}

		values.add(value);	
	}

	private String getFirstAttribute(Attribute attribute) {

		return (!this.attributes.containsKey(attribute)) ? null : attributes.get(attribute).get(0); 
	}

	public NodeModel toNodeModel(MapModel mapModel) {

		App.stagedNodeCount++;

		String text = this.getFirstAttribute(Attribute.TEXT);

		NodeModel nodeModel = new NodeModel(text,mapModel.style,mapModel);

		// Every node starts with the text graphic and a master gets the master graphic;
		// applySubTopicShape may still replace either.
		nodeModel.style.graphic = NodeTextGraphic.ID;

		if (this.isMaster()) {
			nodeModel.setMaster(true);
			nodeModel.style.graphic = NodeMasterGraphic.ID;	
		}
		
		// Children are converted first, so App.stagedNodeCount increases in pre-order and sub-topics
		// exist before the attributes are applied.
		if (this.subNodes != null) {
			
			for (StagingNode sNode : this.subNodes)
				nodeModel.addSub(sNode.toNodeModel(mapModel));	
		}
		
		this.applyCollapsed(nodeModel);
		this.applyNodeID(nodeModel,mapModel);
		this.applyNodeNotes(nodeModel);
		this.applyFontAttributes(nodeModel);
		this.applyOffset(nodeModel);
		this.applySubTopicShape(nodeModel);
		this.applyTopicColor(nodeModel);
		this.applyNodeIcons(nodeModel);
		this.applyHyperlink(nodeModel, mapModel.resource);
		
		if (mTask != null)
			nodeModel.setTask(mTask.toTaskModel());

		// These run last, after every attribute has been written into the node and its style.
		nodeModel.applyStyle();
		nodeModel.graphic.resize();

		return nodeModel;
	}

	private void applyHyperlink(NodeModel nodeModel, ResourceModel resource) {

		String href = this.getFirstAttribute(Attribute.HYPERLINK);

		// A non-blank link without a colon gets a file: prefix, so docs/a.txt becomes
		// file:docs/a.txt. Text containing a colon stays as it is, and null or blank text is
		// passed on unchanged.
		if ((href != null) && (href.trim().length() > 0) && (!href.contains(":")))
			href = "file:" + href;

		nodeModel.setLink(href, resource);	
	}

	private void applyNodeIcons(NodeModel nodeModel) {

		ArrayList<String> icons = this.attributes.get(Attribute.ICONS);

		if (icons != null) {

			// initIcons keeps icons the style already has and creates the list only when it is
			// null.
			nodeModel.style.initIcons();

			for(String icon : icons)
				nodeModel.style.icons.add(icon);
		}	
	}

	private void applySubTopicShape(NodeModel nodeModel) {

		String sShape = this.getFirstAttribute(Attribute.SUB_TOPIC_SHAPE);

		if (sShape != null) {
			
			// Only these four exact strings change the graphic; any other value leaves the graphic
			// chosen in toNodeModel.
			if (sShape.equals("urn:mindjet:Line"))
				nodeModel.style.graphic = NodeTextGraphic.ID; 
			
			if (sShape.equals("urn:mindjet:Rectangle"))
				nodeModel.style.graphic = NodeMasterGraphic.ID; 
			
			if (sShape.equals("urn:mindjet:Oval"))
				nodeModel.style.graphic = NodeOvalGraphic.ID; 
			
			if (sShape.equals("urn:mindjet:RoundedRectangle"))
				nodeModel.style.graphic = NodeBasicGraphic.ID; 
		}
	}

	private void applyTopicColor(NodeModel nodeModel) {

		String sColour = this.getFirstAttribute(Attribute.COLOR);

		// COLOR must be a decimal integer string, or NumberFormatException is thrown; TOPIC_COLOR
		// is not read here.
		if (sColour != null)
			nodeModel.style.colour = new Integer(sColour);	

	}

	private void applyCollapsed(NodeModel nodeModel) {
		
		// The master is never collapsed. A value can only set collapsed: "true" in any case
		// collapses the node, and anything else leaves pDock.collapsed as it was.
		if (!this.isMaster()) {

			String sCollapsed = this.getFirstAttribute(Attribute.COLLAPSED);

			if (sCollapsed != null) {

				boolean collapsed = new Boolean(sCollapsed);

				if (collapsed)
					nodeModel.pDock.collapsed = true;

			}

		}
	}

	private void applyNodeNotes(NodeModel node) {

		String notes = this.getFirstAttribute(Attribute.NODE_NOTES);

		if (notes != null)
			node.richContent = notes;	
	}

	private void applyOffset(NodeModel node) {

		String cx = this.getFirstAttribute(Attribute.OFFSET_X);

		if (cx != null) {

			// Only the sign of OFFSET_X is kept, as -1 or 1 in bounds.left, so "-12.5" gives -1
			// and "0" gives 1. OFFSET_Y is not read here.
			if (new Float(cx) < 0F)
				node.bounds.left = -1;
			else
				node.bounds.left = 1;
		}

	}

	private void applyNodeID(NodeModel node,MapModel map) {

		String sID = this.getFirstAttribute(Attribute.NODE_ID);

		if (sID != null) {

			// The id is set on the node before the node is handed to the map's setNodeID with
			// false.
			node.setID(sID);
			map.setNodeID(node, false);
		}
	}

	private void applyFontAttributes(NodeModel node) {

		String sSize = this.getFirstAttribute(Attribute.FONT_SIZE);
		String sColour = this.getFirstAttribute(Attribute.FONT_COLOUR);
		String sBold =  this.getFirstAttribute(Attribute.FONT_BOLD);
		String sItalic = this.getFirstAttribute(Attribute.FONT_ITALIC);
		String sStrike = this.getFirstAttribute(Attribute.FONT_STRIKE);

		if (sSize != null) {

			// Size is parsed as a float and truncated, so "12.7" gives 12. The colour needs a
			// decimal integer string. Each flag becomes true only for "true" in any letter case.
			node.style.textSize = new Float(sSize).intValue();	
		}

		if (sColour != null) 
			node.style.textColour = new Integer(sColour);	

		if (sBold != null) 
			node.style.textBold = new Boolean(sBold);

		if (sItalic != null) 
			node.style.textItalic = new Boolean(sItalic);

		if (sStrike != null) 
			node.style.textStrike = new Boolean(sStrike);	
	}

	private void log(Attribute attribute,String value) {
	}

	public boolean isMaster() {

		return isMaster;
	}

	public void setMaster(boolean isMaster) {

		this.isMaster = isMaster;
	}

	/**
	 * Children are appended after any already added, and the list is created on first use.
	 */
	public void addSubnodes(ArrayList<StagingNode> subTopic) {

		if (subNodes == null)
			subNodes = new ArrayList<StagingNode>();

		subNodes.addAll(subTopic);	
	}

	public String getStyleId() {

		return (this.attributes.containsKey(Attribute.STYLE_ID)) ? this.attributes.get(Attribute.STYLE_ID).get(0) : null; 
	}

	public boolean hasSubNodes() {

		// An empty list counts as having no subnodes, so getFirstSubnode returns null for it as
		// well.
		return ((this.subNodes != null) && (this.subNodes.size() > 0));
	}
	
	public StagingNode getFirstSubnode() {
		
		return (this.hasSubNodes()) ? this.subNodes.get(0) : null;
		
	}

	public ArrayList<StagingNode> getSubnodes() {
	
		return this.subNodes;
	}
	
	public void setTask(StagingTask task) {
		
		this.mTask = task;
	}
}
