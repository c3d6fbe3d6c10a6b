package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.ControlPoint;
import net.evvonor.models.LinkModel;

public class PositionControlPointCommand extends CommandModel {
	private ControlPoint bPoint;
	private ControlPoint source;
	private ControlPoint dest;
	private LinkModel link;

	public PositionControlPointCommand(LinkModel link, ControlPoint source, ControlPoint dest) {
		// bPoint keeps a copy of the source coordinates, so rollback restores them even after
		// source is changed by commit.
		this.link = link;
		this.bPoint = new ControlPoint(link);
		this.bPoint.x = source.x;
		this.bPoint.y = source.y;
		this.source = source;
		// setDest is public so the target can be updated, for example while dragging, before
		// commit runs.
		this.setDest(dest);
		this.isDirty = true;
	}

	public void setDest(ControlPoint dest) {
		this.dest = dest;
	}

	@Override
	public boolean commit(OperationController control) {
		source.x = dest.x;
		source.y = dest.y;
		link.invalidate();
		return true;
	}

	@Override
	public boolean rollback(OperationController control) {
		source.x = bPoint.x;
		source.y = bPoint.y;
		link.invalidate();
		return true;
	}
}
