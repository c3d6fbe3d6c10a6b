package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

/**
 * Changes the map-wide background colour and keeps the previous one so rollback can restore it.
 */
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
		// Capture the old colour at commit time, not construction, so undo restores what was
		// actually replaced.
		bColour = mapModel.style.bgColour;
		mapModel.style.bgColour = aColour;
		mapModel.applyStyles();

		return true;
	}

	private void applyToNode(NodeModel node, int bgColour) {
		if (node.subNodes != null) {
			for (NodeModel sNode : node.subNodes) {
				applyToNode(sNode, bgColour);
			}
		}
	}

	/**
	 * Rollback restores the stored colour but walks the first floating node's tree instead of
	 * calling applyStyles.
	 */
	public boolean rollback(OperationController control) {
		control.getMapModel().style.bgColour = bColour;
		applyToNode(control.getMapModel().floatingNodes.get(0), bColour);

		return true;
	}
}
