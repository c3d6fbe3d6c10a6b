/*
 * Changes a link's arrow ends, its colour, or both, with each part touched only when its do-flag
 * is set. The constructor snapshots the link's current arrows and colour. Commit writes the new
 * values and rollback writes the snapshot, for the same flagged parts, and then the link is
 * invalidated.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.LinkModel;

public class LinkStyleCommand extends CommandModel {
	private boolean doArrow;
	private boolean doColour;
	private String startArrow;
	private String endArrow;
	private Integer colour;
	private String bStartArrow;
	private String bEndArrow;
	private Integer bColour;
	private LinkModel link;

	public LinkStyleCommand(LinkModel link, String startArrow, String endArrow, boolean doArrow, Integer colour,
			boolean doColour) {
		// Precondition: both arrows must be non-null here, because new String throws on null; the
		// colour may be null.
		this.bStartArrow = new String(link.startArrow);
		this.bEndArrow = new String(link.endArrow);
		
		if (link.colour != null) {
			this.bColour = new Integer(link.colour.intValue());
		}
		else {
			this.bColour = null;
		}
		this.doColour = doColour;
		this.doArrow = doArrow;
		this.startArrow = startArrow;
		this.endArrow = endArrow;
		this.colour = colour;
		this.link = link;
		this.isDirty = true;
	}

	public boolean commit(OperationController control) {
		if (doArrow) {
			link.startArrow = startArrow;
			link.endArrow = endArrow;
		}

		if (doColour) {
			link.colour = colour;
		}

		link.invalidate();

		return true;
	}

	public boolean rollback(OperationController control) {
		if (doArrow) {
			link.startArrow = bStartArrow;
			link.endArrow = bEndArrow;
		}

		if (doColour) {
			link.colour = bColour;
		}

		link.invalidate();

		return true;
	}
}
