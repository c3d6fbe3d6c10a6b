/*
 * Applies a new style to a node, optionally spreading a colour change down its subtree, and
 * restores the old style on undo. The old style is snapshotted at commit, not at construction, so
 * copy can only be used after a commit. copy builds a command for another node that reapplies just
 * the attributes this change altered. getMeisterCommand reports the node's text colour, size, bold
 * and italic as one cached "mm.ideas.change" request.
 */
package net.evvonor.command;

import java.util.ArrayList;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

public class StyleCommand extends CommandModel implements IMeisterCommand, IRepeatCommand {

	private MeisterApi meisterCommand = null;
	private NodeModel node;
	private NodeStyle bStyle;
	private NodeStyle aStyle;
	private boolean propagateColour;

	public StyleCommand(NodeModel node, NodeStyle style, boolean propagateColour) {
		this.node = node;
		aStyle = style;
		isDirty = true;
		this.propagateColour = propagateColour;
	}

	@Override
	public boolean commit(OperationController control) {
		// Taking the snapshot on each commit means a redo after an undo records the style as it is
		// then.
		bStyle = new NodeStyle(node.style);
		if (propagateColour) {
			int newColour = aStyle.colour;
			int oldColour = bStyle.colour;
			// Propagation runs before node.style is replaced, so the node itself still has the old
			// colour and passes applyColour's check.
			applyColour(node, newColour, oldColour);
		}

		// The node gets its own copy because applyColour changes node.style.colour in place, and
		// aStyle must stay intact for rollback and copy.
		node.style = new NodeStyle(aStyle);
		node.applyStyle();

		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	private void applyColour(NodeModel node, int newColour, int oldColour) {
		// Colour spreads only through nodes with colourBand set that still carry the old colour; a
		// descendant without it stops the walk for its subtree.
		if( node.colourBand && node.style.colour == oldColour ) {
			node.style.colour = newColour;
			node.applyStyle();
			node.graphic.resize();
			node.graphic.invalidate();
			if (node.subNodes != null) {
				for (NodeModel sNode : node.subNodes) {
					applyColour(sNode, newColour, oldColour);
				}
			}
		}
	}

	@Override
	public boolean rollback(OperationController control) {
		if (propagateColour) {
			int newColour = aStyle.colour;
			int oldColour = bStyle.colour;
			// Swapping the colours reverses the walk: nodes that now carry the new colour are set
			// back to the old one.
			applyColour(node, oldColour, newColour);
		}
		// The snapshot object itself becomes the node's style again.
		node.style = bStyle;
		node.applyStyle();

		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	@Override
	public CommandModel copy(NodeModel node) {
		// Starts from the target node's own style and overrides only the attributes that differ
		// between the after and before styles.
		NodeStyle style = new NodeStyle(node.style);

		if (aStyle.textBold != bStyle.textBold) {
			style.textBold = aStyle.textBold;
		}
		if (aStyle.textItalic != bStyle.textItalic) {
			style.textItalic = aStyle.textItalic;
		}
		if (aStyle.textStrike != bStyle.textStrike) {
			style.textStrike = aStyle.textStrike;
		}
		if (aStyle.textSize != bStyle.textSize) {
			// Text size changes by the same amount rather than being copied: before 10 and after
			// 12 turns a target size of 14 into 16.
			style.textSize += aStyle.textSize - bStyle.textSize;
		}
		if (aStyle.textColour != bStyle.textColour) {
			style.textColour = aStyle.textColour;
		}

		if (aStyle.colour != bStyle.colour) {
			style.colour = aStyle.colour;
		}

		if (aStyle.graphic != bStyle.graphic) {
			style.graphic = aStyle.graphic;
		}

		if (aStyle.graphic != bStyle.graphic) {
			style.graphic = aStyle.graphic;
		}

		if (aStyle.icons != bStyle.icons) {
			style.icons = aStyle.icons;
		}

		// The new command keeps this command's propagation, undo and dirty settings.
		StyleCommand sc = new StyleCommand(node, style, this.propagateColour);
		sc.undoable = this.undoable;
		sc.isDirty = this.isDirty;
		return sc;
	}


	@Override
	public MeisterApi getMeisterCommand() {
		if (meisterCommand == null) {
			meisterCommand = new MeisterApi();
			meisterCommand.getApiValues().put("method", "mm.ideas.change");
			// Integer.toHexString of the colour, with characters 2 to 8 kept, gives six hex
			// digits: 0xFF336699 yields "ff336699" and then "336699". The text size is multiplied
			// by 8, so size 2 is sent as 16.
			meisterCommand.getApiValues().put(
					"style",
					String.format("%s,%s,%s,%s", Integer.toHexString(node.style.textColour).substring(2, 8),
							(node.style.textSize * 8), node.style.textBold ? "1" : "0", node.style.textItalic ? "1"
									: "0"));

			String apiId = MeisterUtil.getMeisterId(node, node.getID());
			meisterCommand.getApiValues().put("idea_id", apiId);

		}
		return meisterCommand;
	}

	@Override
	public ArrayList<MeisterApi> getSupportCommands() {
		return null;
	}

}
