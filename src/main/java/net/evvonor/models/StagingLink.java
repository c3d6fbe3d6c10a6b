/*
 * Collects a link's parsed attributes as strings keyed by Attribute and turns them into a
 * LinkModel for a given MapModel. Each setAttribute overload stores its value as text, replacing
 * any earlier value for that key. toLinkModel then parses those strings back into node ids, end
 * points, arrows, colour and link id.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;

public class StagingLink {

	private static final String TAG = "StagingLink";
	
	public static int MJ_SCALE_FACTOR = 7;

	public static enum Attribute {SOURCE_NODE,DEST_NODE,COLOUR,ARROW_START,ARROW_END,SOURCE_X,SOURCE_Y,DEST_X,DEST_Y,STYLE_ID,ID}

	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute,ArrayList<String>>();
	public ArrayList<StagingLink> subNodes;
	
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
	
	/**
	 * Each key maps to a one-element list, so a second set for the same key replaces the first
	 * value.
	 */
	private void addSingleAttribute(Attribute attribute, String value) {

		ArrayList<String> singleton = new ArrayList<String>();
		singleton.add(value);
		this.attributes.put(attribute, singleton);	
	}

	private String getAttribute(Attribute attribute) {

		return (!this.attributes.containsKey(attribute)) ? null : this.attributes.get(attribute).get(0); 
	}
	
	public String getStyleId() {

		return (this.attributes.containsKey(Attribute.STYLE_ID)) ? this.attributes.get(Attribute.STYLE_ID).get(0) : null; 
	}

	public LinkModel toLinkModel(MapModel mapModel) {
		
		LinkModel link = new LinkModel(mapModel);
		
		link.setSourceID(this.getAttribute(Attribute.SOURCE_NODE));
		link.setDestinationID(this.getAttribute(Attribute.DEST_NODE));
		
		try {
			
			String MJ_sourceX = this.getAttribute(Attribute.SOURCE_X);
			// X is truncated toward zero and made non-negative, while Y keeps its sign, so
			// "-120.6" gives x 120. A missing value makes the Float constructor throw
			// NullPointerException. That exception is printed and skips the rest of the block, so
			// the point keeps whatever LinkModel gave it.
			link.sourcePoint.x = Math.abs(new Float(MJ_sourceX).intValue());
			String MJ_sourceY = this.getAttribute(Attribute.SOURCE_Y);
			link.sourcePoint.y = new Float(MJ_sourceY).intValue();
			
		} catch (NullPointerException npe) {
			npe.printStackTrace();	
		}
		
		try {

			String MJ_DestX = this.getAttribute(Attribute.DEST_X);
			link.destPoint.x = Math.abs(new Float(MJ_DestX).intValue());
			String MJ_DestY =  this.getAttribute(Attribute.DEST_Y);
			link.destPoint.y = new Float(MJ_DestY).intValue();	
		} catch (NullPointerException npe) {
			npe.printStackTrace();	
		}
		
		String id = this.getAttribute(Attribute.ID);
		String startArrow = this.getAttribute(Attribute.ARROW_START);
		String endArrow = this.getAttribute(Attribute.ARROW_END);
		String sColour = this.getAttribute(Attribute.COLOUR);
		String styleId = this.getAttribute(Attribute.STYLE_ID);
		
		// Arrows and the id are written only when present; otherwise LinkModel's own values stay.
		if (startArrow != null)
			link.startArrow = startArrow;
	
		if (endArrow != null)
			link.endArrow = endArrow;
		
		if (sColour != null) {
			
			// The colour must be a decimal integer string; any other text throws
			// NumberFormatException out of this method.
			link.colour = new Integer(sColour);	

		}

		if (id != null) {
		
			link.setID(id);	
		}
		
		return link;
	}
	
	private void log(Attribute attribute,String value) {
	}

}
