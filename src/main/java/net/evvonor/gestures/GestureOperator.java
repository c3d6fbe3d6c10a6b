/*
 * Carries out recognised gesture commands against the map activity's selected node, reaching the
 * activity and the gesture view through weak references. Style commands build a new NodeStyle from
 * the node's current one, change a single property, and pass it to the node controller's setStyle
 * with a StyleOptions flag naming that property. Structural commands call the node controller or
 * the activity directly. Most commands then pass a mode constant to onComplete and show the
 * command's title through showText.
 */
package net.evvonor.gestures;

import java.lang.ref.WeakReference;

import net.evvonor.activities.MapActivity;
import net.evvonor.activities.StyleOptions;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.views.MapViewKeyListener;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

public class GestureOperator implements IGestureOperator {
	/**
	 * Mode codes passed to onComplete. The leading zeros make them octal literals, but every value
	 * is below 8, so each equals its decimal reading, 0 to 6.
	 */
	public static final int NONE 					= 00;
	public static final int EDIT_NODE_TEXT 			= 01;
	public static final int EDIT_TEXT_COLOR 		= 02;
	public static final int EDIT_NODE_COLOR 		= 03;
	public static final int EDIT_NODE_ICONS 		= 04;
	public static final int NODE_LINK_MODE 			= 05;
	public static final int NODE_STYLE_MODE 		= 06;
	

	
	
	
	/**
	 * Weak references keep this operator from holding the activity or view alive; get returns null
	 * once a referent has been collected.
	 */
	private WeakReference<MapActivity> mapActivityRef;
	private WeakReference<GestureSpace> gestureViewRef;
	
	public GestureOperator(MapActivity mapActivity, GestureSpace gestureView) {
		this.mapActivityRef = new WeakReference<MapActivity>(mapActivity);
		this.gestureViewRef = new WeakReference<GestureSpace>(gestureView);
	}
	
	public MapActivity getMapActivity() {
		return mapActivityRef.get();
	}
	
	public GestureSpace getGestureView() {
		return gestureViewRef.get();
	}
	

	/**
	 * Receives NONE after a command that finished in one step, or a mode such as EDIT_TEXT_COLOR
	 * for commands that need a follow-up; the body here is empty, so calling it has no effect in
	 * this class.
	 */
	public void onComplete(int action) {

	}
	
	
	/**
	 * Returns the node the activity holds as the clipboard node, which nodePaste inserts.
	 */
	protected NodeModel getCBNode() {
		MapActivity mapActivity = getMapActivity();
		return mapActivity.getCBNode();
	}
	
	
	/**
	 * Most commands act on this node and do nothing when it is null.
	 */
	protected NodeModel getNode() {
		MapActivity mapActivity = getMapActivity();
		return mapActivity.getSelectedNode();
	}
	

	@Override
	public void finalize() {
	}

	@Override
	public void textBigger() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeStyle style = new NodeStyle(node.style);
			// Grows by one step and clamps at TEXT_LARGE, so when the size is already TEXT_LARGE
			// the gesture leaves it unchanged yet still reports the title.
			style.textSize += NodeStyle.TEXT_STEP;
			
			if (style.textSize > NodeStyle.TEXT_LARGE)
				style.textSize = NodeStyle.TEXT_LARGE;
			
			StyleOptions options = new StyleOptions();
			// doFontSize marks font size as the property this setStyle call changes.
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.TEXT_BIGGER.getTitle());
		}
	}
	

	@Override
	public void textColour() {
		// Makes no change to the node; like nodeColour, textMode, nodeIcons and nodeStyles, it
		// only shows its title and signals its mode through onComplete.
		showText(GestureLibrarian.Gesture.TEXT_COLOUR.getTitle());
		onComplete(GestureOperator.EDIT_TEXT_COLOR);
	}

	@Override
	public void nodeColour() {
		showText(GestureLibrarian.Gesture.NODE_COLOUR.getTitle());
		onComplete(GestureOperator.EDIT_NODE_COLOR);
	}

	@Override
	public void nodeGraphic() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeStyle style = new NodeStyle(node.style);
			style.nextGraphic();

			// the root node skips graphic 3 and falls back to 0
			if (node.parentNode == null) {
				if (style.graphic == NodeTextGraphic.ID) {
					style.graphic = NodeBasicGraphic.ID;
				}
			}
			
			StyleOptions options = new StyleOptions();
			options.doGraphic = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.NODE_GRAPHIC.getTitle());
		}
	}

	@Override
	public void textSmaller() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeStyle style = new NodeStyle(node.style);
			style.textSize -= NodeStyle.TEXT_STEP;
			
			// Mirror of textBigger: one step down, clamped at TEXT_SMALL.
			if (style.textSize < NodeStyle.TEXT_SMALL)
				style.textSize = NodeStyle.TEXT_SMALL;
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.TEXT_SMALLER.getTitle());
		}
	}

	@Override
	public void textStrike() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeStyle style = new NodeStyle(node.style);
			// Toggles, so a repeated strike gesture undoes itself. doFontStyle marks the font
			// style as the changed property, and unlike the size commands the map view is also
			// invalidated explicitly.
			style.textStrike = !style.textStrike;
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			mapActivity.invalidateMapView();
			
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.TEXT_STRIKE.getTitle());
		}
	}

	@Override
	public void textItalic() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeStyle style = new NodeStyle(node.style);
			style.textItalic = !style.textItalic;
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			mapActivity.invalidateMapView();
			
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.TEXT_ITALIC.getTitle());
		}
	}

	@Override
	public void textBold() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {			
			NodeStyle style = new NodeStyle(node.style);
			style.textBold = !style.textBold;
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
			mapActivity.invalidateMapView();
			
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.TEXT_BOLD.getTitle());
		}
	}

	@Override
	public void nodeNotes() {
		MapActivity mapActivity = getMapActivity();
		// No selected-node check here: note editing is delegated to the UI controller's UI_NOTE
		// command, as nodeHyperlink does with UI_HYPERLINK.
		mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
		mapActivity.invalidateMapView();
		onComplete(NONE);
		showText(GestureLibrarian.Gesture.NODE_NOTES.getTitle());
	}

	@Override
	public void nodeHyperlink() {
		MapActivity mapActivity = getMapActivity();
		mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_HYPERLINK);
		mapActivity.invalidateMapView();
		onComplete(NONE);
		showText(GestureLibrarian.Gesture.NODE_HYPERLINK.getTitle());
	}

	@Override
	public void nodeLinks() {

	}


	@Override
	public void nodeShiftDown() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			mapActivity.getNodeController().shiftDown(node);
			// After the node moves among its siblings, the controller is marked dirty and the view
			// repainted; the title is shown only when a node is selected.
			mapActivity.getNodeController().dirty();
			mapActivity.invalidateMapView();
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.ARRANGE_DOWN.getTitle());
		}		
	}

	@Override
	public void nodeShiftUp() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			mapActivity.getNodeController().shiftUp(node);
			mapActivity.getNodeController().dirty();
			mapActivity.invalidateMapView();
			onComplete(NONE);
			showText(GestureLibrarian.Gesture.ARRANGE_UP.getTitle());
		}
		
	}

	@Override
	public void textMode() {
		onComplete(GestureOperator.EDIT_NODE_TEXT);
		showText(GestureLibrarian.Gesture.TEXT_MODE.getTitle());
	}

	@Override
	public void repeat() {


	}

	@Override
	public void undo() {
		MapActivity mapActivity = getMapActivity();
		// Undo goes through the command controller, then the map is saved and repainted. The
		// undo_nothing string doubles as the title of the UNDO gesture, and onComplete is not
		// called.
		mapActivity.getNodeController().getCommandController().undo();
		mapActivity.saveMap();
		mapActivity.invalidateMapView();
		showText(R.string.undo_nothing);
	}
	

	/**
	 * Resolves the resource ID with the activity's resources and hands the text to the gesture
	 * view; both weak references must still be live.
	 */
	public void showText(int rid) {
		MapActivity mapActivity = getMapActivity();
		String commandName = mapActivity.getResources().getString(rid);
		GestureSpace gestureView = getGestureView();
		gestureView.showText(commandName);
	}

	@Override
	public void removeNode() {
		MapActivity mapActivity = getMapActivity();
		// Removal is left entirely to the activity's remove button handler, including the case of
		// no selected node; the title is shown regardless.
		mapActivity.onRemoveButtonClick();
		showText(GestureLibrarian.Gesture.REMOVE_NODE.getTitle());
	}

	@Override
	public void nodeIcons() {
		onComplete(GestureOperator.EDIT_NODE_ICONS);
		showText(GestureLibrarian.Gesture.NODE_ICONS.getTitle());
	}

	@Override
	public void nodeCopy() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			// Copy and cut neither mark the controller dirty nor call onComplete, unlike shift and
			// paste.
			mapActivity.getNodeController().copyNode(node);
			mapActivity.invalidateMapView();
			showText(GestureLibrarian.Gesture.COPY_NODE.getTitle());
		}
	}

	@Override
	public void nodeCut() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			mapActivity.getNodeController().cutNode(node);
			mapActivity.invalidateMapView();
			showText(GestureLibrarian.Gesture.CUT_NODE.getTitle());
		}
	}

	@Override
	public void nodePaste() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			// When the clipboard node is null nothing is pasted, but the title is still shown
			// because the text call sits outside this check.
			NodeModel pasteNode = getCBNode();
			if (pasteNode != null) {
				mapActivity.getNodeController().pasteNode(node, pasteNode, false);
				mapActivity.getNodeController().dirty();
				mapActivity.invalidateMapView();
			}
			showText(GestureLibrarian.Gesture.PASTE_NODE.getTitle());
		}
	}

	@Override
	public void addNode() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			NodeModel newNode = mapActivity.getNodeController().addNode(node);
			mapActivity.invalidateMapView();
			// The new child is opened for text editing straight away, after the repaint.
			mapActivity.editNodeText(newNode);
			showText(GestureLibrarian.Gesture.ADD_NODE.getTitle());
		}
	}

	@Override
	public void addNodeSibling() {
		MapActivity mapActivity = getMapActivity();
		NodeModel node = getNode();
		
		if (node != null) {
			// A sibling is made by adding a child to the parent, so the root, which has no parent,
			// gets nothing. The new node is then selected through a SelectNodeCommand run by the
			// command controller before its text editor opens.
			if (node.parentNode != null) {	
				NodeModel newNode = mapActivity.getNodeController().addNode(node.parentNode);
				mapActivity.invalidateMapView();
				SelectNodeCommand snc = new SelectNodeCommand(newNode);
				mapActivity.getNodeController().getCommandController().execute(snc);
				mapActivity.editNodeText(newNode);
			}
			showText(GestureLibrarian.Gesture.ADD_SIBLING_NODE.getTitle());
		}
	}


	@Override
	public void nodeStyles() {
		showText(GestureLibrarian.Gesture.NODE_STYLES.getTitle());
		onComplete(GestureOperator.NODE_STYLE_MODE);

	}


	
}
