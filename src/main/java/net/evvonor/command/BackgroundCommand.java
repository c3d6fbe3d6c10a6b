/*
 * Sets the map background colour; commit saves the old colour before overwriting it, and rollback
 * writes it back, re-applying map styles each time.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.MapModel;

public class BackgroundCommand extends CommandModel {
	private int bColour;
	private int aColour;

	public BackgroundCommand(int colour) {
		aColour = colour;
		isRedraw = true;
		isDirty = true;
	}

	public boolean commit(OperationController control) {
		MapModel mapModel = control.getMapModel();
		// This is captured at commit time, so rollback returns to the colour that was current when
		// this ran.
		bColour = mapModel.style.bgColour;
		mapModel.style.bgColour = aColour;
		mapModel.applyStyles();

		return true;
	}

	public boolean rollback(OperationController control) {
		control.getMapModel().style.bgColour = bColour;
		control.getMapModel().applyStyles();

		return true;
	}
}
