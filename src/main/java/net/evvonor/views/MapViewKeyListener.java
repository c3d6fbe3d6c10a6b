/*
 * Turns hardware key events on a MapView into map edits and UI requests. When a key is released,
 * it looks up each named KeyBindModel in the view's mappings and tests it with keyHit. A matching
 * binding runs an operation on the OperationController, or a command through its
 * CommandController, and then redraws the view. Actions that need dialogs, zoom or navigation are
 * passed to uiCommand with a UI_ constant. When a key is pressed, only Back and the volume keys
 * are handled.
 */
package net.evvonor.views;

import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.evvonor.App;
import net.evvonor.command.CentreNodeCommand;
import net.evvonor.command.CollapseCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.command.StyleCommand;
import net.evvonor.controllers.CommandController;
import net.evvonor.controllers.OperationController;
import net.evvonor.models.DockModel;
import net.evvonor.models.KeyBindModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

public class MapViewKeyListener implements View.OnKeyListener {
	final int LEFT = 0;
	/**
	 * Held weakly so this listener does not keep the controller alive; once it has been cleared,
	 * onKey returns false for every key.
	 */
	WeakReference<OperationController> op;
	
	public MapViewKeyListener(OperationController op) {
		this.op = new WeakReference<OperationController>(op);
	}

	/**
	 * IDs passed to uiCommand; each one names a UI action that the key handler requests instead of
	 * performing it here.
	 */
	public static final int UI_ZOOMIN = 1;
	public static final int UI_ZOOMOUT = 2;
	public static final int UI_RENAME = 3;
	public static final int UI_ADD = 4;
	public static final int UI_DELETE = 5;
	public static final int UI_NPROPS = 6;
	public static final int UI_BACK = 7;
	public static final int UI_NOTE = 8;
	public static final int UI_ADD_PARENT = 9;
	public static final int UI_NAVIGATE_LEFT = 10;
	public static final int UI_NAVIGATE_RIGHT = 11;
	public static final int UI_NAVIGATE_UP = 12;
	public static final int UI_NAVIGATE_DOWN = 13;
	public static final int UI_FAKE_DOUBLE_TAP = 14;
	public static final int UI_ICON = 15;
	public static final int UI_HYPERLINK = 16;
	public static final int UI_STYLES = 17;
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Assumes the listener is only attached to a MapView; the key bindings are read from the
		// view that received the event.
		MapView mView  = (MapView) v;
		HashMap<String, KeyBindModel> mappings = mView.mappings;
		OperationController op = this.op.get();
		// Resolved before op is null-checked, but only used after onKey has returned early for a
		// null op.
		CommandController command = op != null ? op.getCommandController() : null;
		
		// With volume zoom off, both volume keys are reported unhandled before anything else, so
		// the system handles them on press and on release.
		if (!App.volumeZoom) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				return false;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				return false;
		}
		
		if (op == null)
			return false;	
		
   		MapModel mapModel = op.getMapModel();
    	if (mapModel == null)
    		return false;
    	
    	// Selection captured once for this event; the navigation and move branches return false at
    	// once when it is null, which also skips every later binding.
    	NodeModel sNode = mapModel.state.getSelectedNode();
		NodeModel nextNode;
		int eAct = event.getAction();
		// All bindings are tested in turn without stopping at the first hit, so one release can
		// trigger several actions if two bindings share a key and modifiers.
		if ( eAct == KeyEvent.ACTION_UP) {
			KeyBindModel kBind = mappings.get("kbSelectLeft");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				// A non-null result is the node the selection moved to; only then is it centred
				// and the view redrawn.
				nextNode = op.selectLeft(sNode);
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbSelectRight");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				nextNode = op.selectRight(sNode);
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbSelectUp");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				nextNode = op.selectUp(sNode);
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbMoveUp");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				op.shiftUp(sNode);
				mView.invalidate();
			}
			kBind = mappings.get("kbMoveDown");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				op.shiftDown(sNode);
				mView.invalidate();
			}
			kBind = mappings.get("kbSelectDown");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				// Only reached when kbSelectDown itself requires Alt, because keyHit rejects Alt
				// for bindings that don't; the node is then moved down instead of moving the
				// selection.
				if (event.isAltPressed()) {
					op.shiftDown(sNode);
					mView.invalidate();
				} else {
					nextNode = op.selectDown(sNode);
					if (nextNode != null) {
						CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
						command.execute(cnc);
						mView.invalidate();
					}
				}
			}
			kBind = mappings.get("kbNewChildNode");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ADD);
			}
			kBind = mappings.get("kbNewSiblingNode");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ADD_PARENT);
			}
			kBind = mappings.get("kbDeleteNode");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_DELETE);
			}
			kBind = mappings.get("kbNodeCollapse");
			if (keyHit(kBind, keyCode, event)) {
				// Acts on the selected node's pDock only when the node has a parent; the command
				// gets the opposite of the dock's collapsed flag, so the same key toggles it.
				if (mapModel.state.getSelectedNode() != null) {
					if ((mapModel.state.getSelectedNode().parentNode != null) &&
						(mapModel.state.getSelectedNode().pDock != null)) {
						DockModel dock = mapModel.state.getSelectedNode().pDock;
						CollapseCommand collapse = new CollapseCommand(dock,
																	   !dock.collapsed,
																	   false);
						command.execute(collapse);
						mView.invalidate();
					}
				}
			}
			kBind = mappings.get("kbEditNode");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_RENAME);
			}
			kBind = mappings.get("kbCut");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode != null) {
					op.cutNode(sNode);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbCopy");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode != null) {
					op.copyNode(sNode);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbPaste");
			if (keyHit(kBind, keyCode, event)) {
				if (sNode != null) {
					// Passes the map state's clipboard node to be pasted relative to the selected
					// node.
					op.pasteNode(sNode, mapModel.state.getCbNode(), false);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbFontBold");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					// A new NodeStyle is built from the node's style and edited, then applied
					// through a StyleCommand so the change goes through the command controller.
					NodeStyle style = new NodeStyle(node.style);
					style.textBold = !style.textBold;
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbFontItalic");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textItalic = !style.textItalic;
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbFontStrike");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textStrike = !style.textStrike;
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbFontBigger");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					// The size steps up by one and is clamped at TEXT_LARGE; at TEXT_LARGE the
					// step is undone and the command reapplies the same size.
					style.textSize++;
					if (style.textSize > NodeStyle.TEXT_LARGE) {
						style.textSize = NodeStyle.TEXT_LARGE;
					}
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbFontSmaller");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					// Steps down by one, clamped at TEXT_SMALL, mirroring the bigger-font branch.
					style.textSize--;
					if (style.textSize < NodeStyle.TEXT_SMALL) {
						style.textSize = NodeStyle.TEXT_SMALL;
					}
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}
			}
			kBind = mappings.get("kbNotesEdit");
			if (keyHit(kBind, keyCode, event)) {
				// Dialog actions are only requested when a node is selected; these branches
				// re-read the selection instead of using sNode.
				if ( mapModel.state.getSelectedNode() != null ) {
					uiCommand(UI_NOTE);
				}
			}
			kBind = mappings.get("kbIconEdit");
			if (keyHit(kBind, keyCode, event)) {
				if ( mapModel.state.getSelectedNode() != null ) {
					uiCommand(UI_ICON);
				}
			}
			kBind = mappings.get("kbHyperlink");
			if (keyHit(kBind, keyCode, event)) {
				if ( mapModel.state.getSelectedNode() != null ) {
					uiCommand(UI_HYPERLINK);
				}
			}
			kBind = mappings.get("kbStyles");
			if (keyHit(kBind, keyCode, event)) {
				if ( mapModel.state.getSelectedNode() != null ) {
					uiCommand(UI_STYLES);
				}
			}
			kBind = mappings.get("kbZoomIn");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ZOOMIN);
			}
			kBind = mappings.get("kbZoomOut");
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ZOOMOUT);
			}
			kBind = mappings.get("kbSelectLastNew");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel lastNode = mapModel.state.getLastNewNode();
            	if (lastNode != null) {
            		// Selects the node with only a quick redraw, then centres it and invalidates
            		// the view once.
            		SelectNodeCommand snc = new SelectNodeCommand(lastNode);
            		snc.isRedraw = false;
            		snc.isQuickRedraw = true;
            		op.getCommandController().execute(snc);
            		CentreNodeCommand cnc = new CentreNodeCommand(lastNode);
            		command.execute(cnc);
					mView.invalidate();
            	}
			}
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)||
				(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				// volume zoom is handled on key down; consume the release
				return true;
			}
			// D-pad keys bypass the binding table and request navigation on every release; the
			// uiCommand result is ignored and the method still returns false.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				uiCommand(UI_NAVIGATE_LEFT);
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				uiCommand(UI_NAVIGATE_RIGHT);
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				uiCommand(UI_NAVIGATE_UP);
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				uiCommand(UI_NAVIGATE_DOWN);
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				uiCommand(UI_FAKE_DOUBLE_TAP);
			}
		} else {
			// Any action other than a release lands here, including a press; the uiCommand result
			// becomes the return value, so whether Back and volume presses are consumed depends on
			// it.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return uiCommand(UI_BACK);
			case KeyEvent.KEYCODE_VOLUME_UP:
				return uiCommand(UI_ZOOMIN);
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return uiCommand(UI_ZOOMOUT);
			default:
				break;
			}
		}
		
		// default behaviour is to return false
		return false;
	}

	/**
	 * Matches an event to a binding by key code and modifiers. A binding with Alt needs Alt held
	 * and ignores Shift. A binding without Alt needs Alt up and Shift exactly as bound. Example: a
	 * Shift+N binding matches N with Shift, but not plain N or Alt+Shift+N.
	 */
	private boolean keyHit(KeyBindModel kBind, int keyCode, KeyEvent event) {
		boolean hit = true;
		if (kBind.keyCode == keyCode) {
			if (kBind.alt) {
				if (!event.isAltPressed()) {
					hit = false;
				}
			} else {
				if (event.isAltPressed()) {
					hit = false;
				} else {
					if (kBind.shift) {
						if (!event.isShiftPressed()) {
							hit = false;
						}
					} else {
						if (event.isShiftPressed()) {
							hit = false;
						}
					}
				}
			}
		} else {
			hit = false;
		}
		return hit;
	}
	
	/**
	 * Returns false, so every request reports unhandled unless a subclass overrides this method.
	 */
	public boolean uiCommand(int commandID) { return false; }
}
