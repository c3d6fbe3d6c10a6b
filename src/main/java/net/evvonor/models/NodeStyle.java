/*
 * Holds the visual settings of one node: text size, colours, font flags, a graphic index and an
 * optional list of icon names. The copy constructor shares the borders Rect but gives the copy its
 * own icons list. Calls to initIcons, clearIcons or adds on one style's icons therefore leave
 * another style's icons alone.
 */
package net.evvonor.models;

import android.graphics.Rect;

import java.util.ArrayList;

public class NodeStyle {

	public static final int TEXT_SMALL = 8;
	public static final int TEXT_MEDIUM = 14;
	public static final int TEXT_LARGE = 24;

	public static final int TEXT_STEP = 2;

	private static final long serialVersionUID = 1L;

	public Rect borders;
	public int textSize; 
	public int colour;
	public int textColour;	
	public boolean textBold = false;
	public boolean textStrike = false;
	public boolean textItalic = false;
	public int graphic;
	public ArrayList<String> icons;
	
	
	public NodeStyle() {
		
		this.textColour = 0xFF000034;
		this.colour = 0xFF309EFF;
		this.textSize = TEXT_MEDIUM;
		// icons stays null until initIcons is called, so callers must check for null or call
		// initIcons before adding.
		this.icons = null;
		this.graphic = 0;
	}
	
	/**
	 * Reference copy of all styles. The icons list is copied into a new list.
	 * @param style
	 */
	public NodeStyle(NodeStyle style) {

		this.borders = style.borders;
		this.textSize = style.textSize;
		this.colour = style.colour;
		this.textColour = style.textColour;
		this.textBold = style.textBold;
		this.textStrike = style.textStrike;
		this.textItalic = style.textItalic;
		this.graphic = style.graphic;
		
		if (style.icons != null)
			this.icons = new ArrayList<String>(style.icons);
		else
			this.icons = null;
	}
	
	public void initIcons() {
		
		if (this.icons == null)
			this.icons = new ArrayList<String>();
	}
	
	/**
	 * Cycles graphic through 0 to 3: from 3 it steps to 4 and wraps back to 0.
	 */
	public void nextGraphic() {
		
		this.graphic++;
		
		if (this.graphic > 3)
			this.graphic = 0;
	}
	
	public void clearIcons() {
		
		if (this.icons != null) {
		
			// Removals are gathered first because removing from the list while the for-each loop
			// walks it would throw ConcurrentModificationException. Null entries and names
			// starting with internal_ in any letter case are kept.
			ArrayList<String> toClear = new ArrayList<String>();
			
			for(String icon : this.icons) {
				
				if (icon != null) {
					
					if (!icon.toLowerCase().startsWith("internal_"))
						toClear.add(icon);
				}
			}
			
			for(String icon : toClear)
				this.icons.remove(icon);
		}
			
	}
}
