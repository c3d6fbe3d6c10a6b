/*
 * Plain flags, false by default, choosing which font, graphic and icon style parts apply.
 */
package net.evvonor.activities;

// holder class
public class StyleOptions {
	public boolean doFontSize = false;
	public boolean doFontStyle = false;
	public boolean doFontColour = false;
	
	public boolean doGraphic = false;
	public boolean doGraphicColour = false;
	public boolean doIcons = false;
}
