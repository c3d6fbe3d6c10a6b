/*
 * Adds, removes or clears a node's icons as an undoable command. The constructor snapshots a copy
 * of the icon list. Commit clears all icons when icon is null and otherwise calls setIcon with the
 * apply flag; rollback puts back a copy of the snapshot. Both then resize and redraw the node
 * graphic.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;

public class IconCommand extends CommandModel {
	private NodeModel node;
	private String icon;
	private boolean apply;
	private ArrayList<String> oldIcons;

	@SuppressWarnings("unchecked")
	public IconCommand(NodeModel node, String icon, boolean apply) {
		this.node = node;
		this.icon = icon;
		this.apply = apply;
		
		if (node.style.icons != null) {
			oldIcons = (ArrayList<String>) node.style.icons.clone();
		}
		else {
			oldIcons = null;
		}

		isDirty = true;
		undoable = true;

	}

	public boolean commit(OperationController control) {
		if (icon == null) {
			node.style.clearIcons();
		} else {
			node.setIcon(icon, apply);
		}

		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean rollback(OperationController control) {
		if (oldIcons != null) {
			// The snapshot is cloned again so that later changes to the live list leave it intact
			// for another undo.
			node.style.icons = (ArrayList<String>) oldIcons.clone();
		}
		else {
			node.style.icons = null;
		}
		
		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}
}
