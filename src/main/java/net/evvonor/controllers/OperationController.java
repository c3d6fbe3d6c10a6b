/*
 * Turns user edits on a map (copy, cut, paste, insert, shift, restyle, select, navigate) into
 * command objects run through a CommandController, and also changes the model directly for
 * docking, orphaning and removal. setMapModel must come before most operations, because they read
 * the map model and the layout and collision controller it builds. Several operations wrap their
 * commands in a begin/finished pair on the command controller. For MindMeister maps, setMapModel
 * also gives the command controller a MeisterLogger.
 */
package net.evvonor.controllers;

import android.content.Context;
import android.graphics.Rect;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import net.evvonor.activities.StyleOptions;
import net.evvonor.command.CopyCommand;
import net.evvonor.command.CutCommand;
import net.evvonor.command.InsertCommand;
import net.evvonor.command.MoveCommand;
import net.evvonor.command.PasteCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.command.ShiftDownCommand;
import net.evvonor.command.ShiftUpCommand;
import net.evvonor.command.StyleCommand;
import net.evvonor.layouts.HorizontalLayout;
import net.evvonor.models.DockModel;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.ResourceModel;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeMasterGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

public class OperationController {
	/**
	 * Direction codes read by navigateMap; any other value selects nothing.
	 */
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	public HorizontalLayout mapLayout;
	/**
	 * One display controller is shared by every layout and collision controller that setMapModel
	 * creates.
	 */
	public DisplayController display = new DisplayController();
	public CollisionController collisionController;
	private CommandController commandController;
	private MapModel mapModel;
	/**
	 * Read only when a MeisterLogger is built; setMapModel checks both the reference and its
	 * referent before using it.
	 */
	private WeakReference<Context> weakContext = null;

	public OperationController(Context baseContext) {
		super();
		commandController = new CommandController(this, baseContext);
		weakContext = new WeakReference<Context>(baseContext);
	}

	public HorizontalLayout getMapLayout() {
		return mapLayout;
	}

	public void setMapLayout(HorizontalLayout mapLayout) {
		this.mapLayout = mapLayout;
	}

	public MapModel getMapModel() {
		return mapModel;
	}

	public void setMapModel(MapModel map) {
		mapModel = map;
		if (map != null) {
			// Each map gets a new layout and collision controller over its own link storage; a
			// null map clears only the layout and leaves the collision controller as it was.
			mapLayout = new HorizontalLayout(display, map.linkStorage);

			collisionController = new CollisionController(display,
					map.linkStorage);

			if (mapModel.resource.getCloudType() == ResourceModel.Cloud.MINDMEISTER
					&& weakContext != null && weakContext.get() != null) {
				// The MeisterLogger constructor registers a content observer, so each call with a
				// MindMeister map creates and registers another logger.
				commandController.setMeisterLogger(new MeisterLogger(weakContext
						.get()));
			}
		} else {
			mapLayout = null;
		}
	}

	public CommandController getCommandController() {
		return commandController;
	}

	public void copyNode(NodeModel node) {
		if (node != null) {
			// If begin throws, the copy still runs and finished is still called, whereas cutNode
			// calls finished only when begin succeeded.
			try {
				commandController.begin();
			} catch (Exception e) {
				e.printStackTrace();
			}

			CopyCommand cc = new CopyCommand(node);
			commandController.execute(cc);
			commandController.finished();
		}

	}

	public void cutNode(NodeModel node) {
		if (node != null) {
			Boolean finishTransaction = true;
			try {
				commandController.begin();
			} catch (Exception e) {
				finishTransaction = false;
				e.printStackTrace();
			}
			CutCommand cc = new CutCommand(node);
			// The parent is read before the cut runs, so the selection can move to where the node
			// was.
			NodeModel nNode = node.parentNode;

			commandController.execute(cc);

			// A node with no parent falls back to selecting the first floating node.
			if (nNode == null && mapModel.floatingNodes.get(0) != null)
				nNode = mapModel.floatingNodes.get(0);

			if (nNode != null) {
				SelectNodeCommand snc = new SelectNodeCommand(nNode);
				commandController.execute(snc);
			}
			if (finishTransaction)
				commandController.finished();
		}
	}

	public void pasteNode(NodeModel parentNode, NodeModel node, boolean eraseCB) {
		if (parentNode != null && node != null) {
			// Pasting is allowed only when parentNode.isDescendant(node) is false,
			// parentNode.isDescendant(first floating node) is true, and the node is not pasted
			// onto itself; no begin/finished pair is used here.
			if (!parentNode.isDescendant(node)
					&& parentNode.isDescendant(mapModel.floatingNodes.get(0))
					&& node != parentNode) {
				// Bounds go back to the origin before the paste, so the pasted node starts
				// unplaced.
				node.bounds.offsetTo(0, 0);

				PasteCommand pc = new PasteCommand(parentNode, node, mapModel,
						eraseCB);
				commandController.execute(pc);
			}
		}
	}

	public NodeModel selectLeft(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = node.getLeft();
			if (nextNode == null) {
				nextNode = null;
			} else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = true;
				commandController.execute(snc);
			}
		}
		return nextNode;
	}

	public NodeModel selectRight(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			// The argument is only checked for null; the move starts from the currently selected
			// node, whereas selectLeft starts from the argument.
			nextNode = mapModel.state.getSelectedNode().getRight();
			if (nextNode == null) {
				nextNode = null;
			} else {

				SelectNodeCommand snc = new SelectNodeCommand(nextNode);

				snc.isRedraw = true;
				commandController.execute(snc);

			}
		}
		return nextNode;
	}

	public NodeModel selectUp(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = mapModel.state.getSelectedNode().getUp();
			if (nextNode == null) {
				nextNode = null;
			} else {

				SelectNodeCommand snc = new SelectNodeCommand(nextNode);

				snc.isRedraw = true;
				commandController.execute(snc);

			}
		}
		return nextNode;
	}

	public NodeModel selectDown(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = mapModel.state.getSelectedNode().getDown();
			if (nextNode == null) {
				nextNode = null;
			} else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = true;
				commandController.execute(snc);

			}
		}
		return nextNode;
	}

	public boolean shiftUp(NodeModel node) {
		boolean result = false;
		if (node != null) {
			if (node.getUp() != null) {
				ShiftUpCommand suc = new ShiftUpCommand(node);
				commandController.execute(suc);
				result = true;
			} else {
				// At the top edge, the node changes dock with a zero-offset position, which
				// appendNodeToDock treats as append at the end.
				result = switchDock(node, false);

			}
		}
		return result;
	}

	public boolean shiftDown(NodeModel node) {
		boolean result = true;
		if (node == null) {
			result = false;
		} else {
			if (node.getDown() != null) {
				ShiftDownCommand sdc = new ShiftDownCommand(node);
				commandController.execute(sdc);
			} else {
				// At the bottom edge, top=true gives a position with top -1, a nonzero value that
				// appendNodeToDock treats as an insert position, so the node goes before the first
				// node in the target dock whose vertical centre is at or below -1.
				result = switchDock(node, true);
			}
		}
		return result;
	}

	/**
	 * Moves the node to the other dock of its owner, choosing sDock when it sits in pDock and
	 * pDock otherwise. The result is true whenever the node has a dock with an owner, even if that
	 * owner has no sDock and nothing moves.
	 */
	public boolean switchDock(NodeModel node, boolean top) {
		boolean result = false;
		if (node != null && node.dock != null && node.dock.node != null) {
			if (node.dock.node.sDock != null) {
				DockModel destDock;
				if (node.dock == node.dock.node.pDock)
					destDock = node.dock.node.sDock;
				else
					destDock = node.dock.node.pDock;

				NodeModel pNode = node.dock.node;

				Rect pos = new Rect();
				if (top)
					pos.offset(0, -1);

				MoveCommand mnc = new MoveCommand(node, pNode, pos, destDock);
				commandController.execute(mnc);

			}
			result = true;
		}
		return result;
	}

	public LinkModel addLink(LinkModel link) {
		mapModel.linkStorage.putLink(link);
		// Collisions are registered again for the whole link storage, so the new link is checked
		// against the current collision controller.
		mapModel.linkStorage.registerCollisions(collisionController);
		return link;
	}

	public NodeModel addNode(NodeModel parentNode) {
		NodeModel model = null;
		if (parentNode != null) {
			String defaultNodeText = null;
			model = new NodeModel(defaultNodeText, mapModel.style, mapModel);
			model.setNew(true);
			NodeStyle style = new NodeStyle(model.style);
			// The new node always takes its parent's colours. If the parent is not a root and
			// already has children, it takes the first child's text size, graphic and colours
			// instead, so a third child matches its first sibling.
			style.colour = parentNode.style.colour;
			style.textColour = parentNode.style.textColour;

			if (parentNode.subNodes != null && parentNode.subNodes.size() > 0
					&& parentNode.parentNode != null) {
				style.textSize = parentNode.subNodes.get(0).style.textSize;
				style.graphic = parentNode.subNodes.get(0).style.graphic;
				style.colour = parentNode.subNodes.get(0).style.colour;
				style.textColour = parentNode.subNodes.get(0).style.textColour;
			}

			model.style = style;

			model.applyStyle();

			try {
				commandController.begin();
			} catch (Exception e) {
				e.printStackTrace();
			}

			model.graphic.resize();
			InsertCommand insert = new InsertCommand(model, parentNode, null,
					null, false);
			// The insert is marked dirty but not redrawn, because the layout and dock positions
			// are computed at once below and the map's redraw and dirty flags are then cleared.
			insert.isDirty = true;
			insert.isRedraw = false;
			commandController.execute(insert);

			mapLayout.validate(mapModel);

			model.dock.setNodePositions(mapModel.linkStorage);

			mapModel.redraw = false;
			mapModel.dirty = false;

			// The ID is assigned only after the insert and layout have placed the node.
			mapModel.setNodeID(model, false);
		}
		return model;
	}

	public void autoStyle() {
		Iterator<NodeModel> fit = mapModel.floatingNodes.iterator();
		try {
			// A failed begin is ignored, and finished is still called after all floating nodes are
			// styled.
			commandController.begin();
		} catch (Exception e) {
		}
		while (fit.hasNext()) {
			NodeModel fNode = fit.next();
			NodeStyle mStyle = new NodeStyle(fNode.style);
			// Floating roots get the master graphic, their children the basic one and deeper nodes
			// the text one.
			mStyle.graphic = NodeMasterGraphic.ID;
			StyleCommand sc = new StyleCommand(fNode, mStyle, false);
			commandController.execute(sc);

			if (fNode.subNodes != null) {
				Iterator<NodeModel> sit = fNode.subNodes.iterator();
				while (sit.hasNext()) {
					depthStyle(sit.next());
				}
			}
		}
		commandController.finished();

	}

	/**
	 * Styles the node, then its subtree in pre-order, each through its own non-undoable
	 * StyleCommand; the graphic depends only on how many ancestors the node has.
	 */
	private void depthStyle(NodeModel node) {
		NodeStyle nStyle = new NodeStyle(node.style);
		if (node.parentNode == null) {
			nStyle.graphic = NodeMasterGraphic.ID;
		} else {
			if ((node.parentNode.parentNode == null)) {
				nStyle.graphic = NodeBasicGraphic.ID;

			} else {
				nStyle.graphic = NodeTextGraphic.ID;
			}
		}
		StyleCommand sc = new StyleCommand(node, nStyle, false);
		commandController.execute(sc);
		if (node.subNodes != null) {
			Iterator<NodeModel> sit = node.subNodes.iterator();
			while (sit.hasNext()) {

				depthStyle(sit.next());
			}
		}

	}

	public void setStyle(NodeModel node, NodeStyle style, boolean quick,
			boolean doSub, boolean undoable, StyleOptions options) {

		// For every option that is switched off, the incoming style takes the node's current
		// value, so only the chosen aspects change. The check runs again for each node in the
		// recursion, so each child keeps its own values for those aspects.
		if (!options.doGraphic)
			style.graphic = node.style.graphic;
		if (!options.doFontSize)
			style.textSize = node.style.textSize;
		if (!options.doFontStyle) {
			style.textBold = node.style.textBold;
			style.textItalic = node.style.textItalic;
			style.textStrike = node.style.textStrike;
		}
		if (!options.doFontColour)
			style.textColour = node.style.textColour;
		if (!options.doGraphicColour)
			style.colour = node.style.colour;
		if (!options.doIcons)
			style.icons = node.style.icons;

		// The style object is changed in place on every recursive call, so each command gets its
		// own copy.
		NodeStyle newStyle = new NodeStyle(style);
		StyleCommand subStyleCommand = new StyleCommand(node, newStyle, true);

		if (quick) {
			// A quick restyle marks nothing dirty and asks for no redraw.
			subStyleCommand.isDirty = false;
			subStyleCommand.isRedraw = false;
		}
		subStyleCommand.undoable = undoable;
		commandController.execute(subStyleCommand);

		if (node.subNodes != null & doSub) {
			Iterator<NodeModel> sit = node.subNodes.iterator();
			while (sit.hasNext()) {
				setStyle(sit.next(), style, quick, doSub, undoable, options);
			}
		}
	}

	public void selectNode(NodeModel node) {
		mapModel.state.setSelectedNode(node);
	}

	public void selectDock(DockModel dock) {
		mapModel.state.setSelectedDock(dock);
	}

	public void dirty() {
		mapModel.dirty = true;
	}

	public void redraw() {
		mapModel.redraw = true;
	}

	public void quickRedraw() {
		mapModel.redraw = true;

	}

	public void orphanNode(NodeModel node) {
		// Assumes a docked node has a dock owner; the floating list is checked first, so a node is
		// never added to it twice.
		if (node.dock != null)
			node.dock.node.removeSub(node);
		if (!mapModel.floatingNodes.contains(node))
			mapModel.floatingNodes.add(node);
	}

	public void appendNode(NodeModel parentNode, NodeModel node) {
		if (parentNode != null) {
			if (node.dock != null) {
				// Re-appending to the current parent does nothing; a node docked anywhere else is
				// detached first.
				if (node.dock.node == parentNode)
					return; // already parent
				else
					orphanNode(node);

			}

			parentNode.addSub(node);

		}
	}

	public void appendNodeToDock(DockModel dock, NodeModel node, Rect position) {
		if (node.dock != null) {
			if (node.dock == dock) {

				// Dropping onto the node's own dock only rebuilds its join's drag path.
				dock.joins.get(node).graphic.setDragPath();
				return; // already parent
			} else {

				orphanNode(node);

			}

		}

		node.setDirection(dock.direction);

		if (dock.node.subNodes == null)
			dock.node.initSubNodes();

		// The index counts every subnode of the owner, including those in the other dock, but it
		// stops only at a node in this dock. For example, with position.top 50 and a sibling at
		// top 40 with height 30 (centre 55), 50 <= 55 stops the loop and the node goes before that
		// sibling.
		if (position.top != 0) { // goes in a position, rest sorted on layout
			int index = 0;
			for (NodeModel sNode : dock.node.subNodes) {
				if (sNode.dock == dock
						&& position.top <= sNode.bounds.top
								+ (sNode.bounds.height() / 2) && sNode != node)
					break;

				index++;
			}

			dock.node.subNodes.add(index, node);
			dock.join(node);

			// Inserting in the middle changes the order, so all joins are rebuilt; appending at
			// the end sets the drag path for the new join only.
			dock.rebuildJoins();
		} else { // goes at the end
			dock.node.subNodes.add(node);
			dock.join(node);

			dock.joins.get(node).graphic.setDragPath();
		}
		node.parentNode = dock.node;

		// Once docked, the node is no longer a floating root.
		if (mapModel.floatingNodes.contains(node))
			mapModel.floatingNodes.remove(node);

	}

	public void removeNode(NodeModel node) {
		if (node.parentNode != null) {
			// IDs are unset before the node is detached; a node with no parent, such as a floating
			// root, is left in place.
			mapModel.unsetNodeID(node, true);

			if (node.parentNode != null) {
				node.parentNode.removeSub(node);
			}
		}
	}

	public NodeModel navigateMap(NodeModel node, int direction) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {

			// Unlike selectLeft and the other select methods, the selection command here does not
			// set isRedraw.
			switch (direction) {
			case LEFT:
				nextNode = node.getLeft();
				break;
			case RIGHT:
				nextNode = node.getRight();
				break;
			case UP:
				nextNode = node.getUp();
				break;
			case DOWN:
				nextNode = node.getDown();
				break;
			}

			if (nextNode != null) {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				getCommandController().execute(snc);

			}
		}
		return nextNode;

	}

	public void removeLink(LinkModel link) {
		mapModel.linkStorage.removeLink(link);

	}
}
