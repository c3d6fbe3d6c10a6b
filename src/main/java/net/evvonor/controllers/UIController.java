/*
 * Handles user-interface actions for a map editing screen: an in-place text editor for renaming a
 * node, dispatch of UI command IDs, zooming, removal of nodes and links, undo, and double-tap or
 * long-press gestures. The activity is held through a weak reference, and every action reaches the
 * map view, menu manager and command controller through it. Editing follows a fixed order:
 * editNodeText builds a fresh EditText inside a new LinearLayout, adds it to the root layout,
 * stores the node in renameNode and locks the map view. onTextEnter then runs a remove or rename
 * command, unlocks the view and detaches the layout again. nodeText, nodeTextLayout and renameNode
 * are the state shared by these steps, and isEditMode reads it.
 */
package net.evvonor.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.RemoveCommand;
import net.evvonor.command.RemoveLinkCommand;
import net.evvonor.command.RenameCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.license.R;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.views.MapView;
import net.evvonor.views.MapViewKeyListener;
import net.evvonor.views.menu.MenuManager;

/**
 * Class that responds to user interface events.
 */
public class UIController {
	
	private static final String TAG = UIController.class.getSimpleName();
	
	private EditText nodeText;
	private LinearLayout nodeTextLayout;
	/**
	 * Layout params of the editor inside its wrapper; positionEditText moves the editor by
	 * changing only their margins.
	 */
	private LinearLayout.LayoutParams nodeTextLayoutParams;
	
	/**
	 * A weak reference, so this controller does not keep the activity alive; getMapActivity can
	 * return null once the activity is collected, which several methods check before use.
	 */
	private WeakReference<MapActivity> mapActivity;
	
	/**
	 * Node whose text is being edited; editNodeText sets it and every call to onTextEnter clears
	 * it.
	 */
	private NodeModel renameNode;
	/**
	 * One toast shared by showZoomLevel and showTextSize, so a new message replaces the text of
	 * the toast already shown.
	 */
	private Toast handyToast;

	/**
	 * Every message, whatever its content, triggers a new layout pass of the editor; overriding
	 * dispatchMessage means handleMessage is never reached. redraw posts to it with a delay.
	 */
	Handler handleRedraw = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (nodeText!=null) {
				nodeText.requestLayout();
			}
		}
		
	};


	/**
	 * Whether the node text editor is currently shown.
	 */
	public boolean isEditMode() {
		return nodeText!=null && nodeText.getVisibility()== View.VISIBLE;
	}

	/**
	 * Get the node we are currently renaming.
	 */
	public NodeModel getRenameNode() {
		return renameNode;
	}

	/**
	 * Set the node being renamed.
	 * 
	 * @param renameNode the node being renamed.
	 */
	public void setRenameNode(NodeModel renameNode) {
		this.renameNode = renameNode;
	}

	/**
	 * Get the edit text widget used to input node text.
	 */
	public EditText getNodeText() {
		return nodeText;
	}

	/**
	 * Set the nodeText.
	 */
	public void setNodeText(EditText nodeText) {
		this.nodeText = nodeText;
	}

	/**
	 * Position the editable text at the correct screen location
	 * based on the current node.
	 */
	public void positionEditText(NodeModel node) {
		MapActivity mAct = getMapActivity();
		if (mAct!=null) {
			MapView mapView = mAct.getMapView();
			if (nodeText!=null) {
				int menuWidth = mAct.getMenuManager().getMenuBridge().getVerticalWidth();
				// Converts the node's left edge to screen pixels: (left + map offset) * scale. For
				// example, left 50, getX -20 and scale 2 give 60; with a vertical menu 80 wide,
				// the next line raises this to 90, so the editor never sits under the menu.
				int dx = Math.round((node.absBounds.left + mapView.getX())*mapView.getScale());
				dx = Math.max(menuWidth+10, dx);
				int dy = Math.round((node.absBounds.top + mapView.getY())*mapView.getScale());
				dy = Math.max(10, dy);
				// Only the margins change here; the editor moves on its next layout pass, which
				// redraw can trigger through handleRedraw.
				nodeTextLayoutParams.setMargins(dx, dy, 0, 0);
			}
		}
	}

	public UIController(MapActivity mapActivity) {
		super();
		this.mapActivity = new WeakReference<MapActivity>(mapActivity);
	}
	
	private MapActivity getMapActivity() {
		return this.mapActivity.get();
	}

	public void forceFocus() {
		if (nodeText!=null) {
			nodeText.requestFocus();
		}
	}

	/**
	 * Start editing a node.
	 * 
	 * @param node node to edit
	 */
	public void editNodeText(NodeModel node) {
		final MapActivity mAct = getMapActivity();
		if (mAct!=null) {
			final MapView mapView = mAct.getMapView();
			RelativeLayout rootLayout = mAct.getRootLayout();
			if (node!=null) {
				// An edit already in progress is committed first, so its text is not lost when
				// renameNode is replaced.
				if (nodeText!=null && nodeText.getVisibility()==View.VISIBLE) {
					onTextEnter(true);
				}
				
				renameNode = node;
				// The map stays locked and ads stay hidden while editing; onTextEnter unlocks the
				// view and shows the ads again.
				mapView.lock();
				mapView.centreOverNode(node);
				mAct.hideAds();
				
				// The editor is rebuilt on every call, so each edit gets a new EditText and
				// wrapper; both null checks below therefore always pass.
				nodeText=null;
				
				if (nodeText==null) {
					
					nodeTextLayout = new LinearLayout(mAct.getApplicationContext());
					
					if (nodeText==null) {

						// Gaining focus may show the soft keyboard through showIMM when the
						// preference is 0 or 1; losing focus commits the text through
						// onTextEnter(true), so moving focus elsewhere saves the edit.
						nodeText = new EditText(mAct.getApplicationContext()) {
							@Override
							protected void onFocusChanged(boolean focused, int direction,
									Rect previouslyFocusedRect) {
								super.onFocusChanged(focused, direction, previouslyFocusedRect);
								if (focused) {
									int pShowIMM = mAct.getPShowIMM();
									if (pShowIMM == 0 ||
											pShowIMM == 1) {
										showIMM();
									}
								} else {
									onTextEnter(true);
								}
							}
						};

						// The Done action is handed to the activity's onLockAction; returning
						// false leaves the editor's default handling of the action in place.
						nodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									mAct.onLockAction();
								}
								return false;
							}
						});

						// Plain text with autocorrect, plus multi-line flags when App.multiLine is
						// set and sentence capitalisation when App.capitalize is set.
						int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

						if (App.multiLine) {
							inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE; 
						}

						if (App.capitalize) {
							inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
						}

						nodeText.setImeOptions(nodeText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
						// The extra IME option flag is added only when App.fullscreenIme is false.
						if (!App.fullscreenIme) {
							nodeText.setImeOptions(nodeText.getImeOptions() | 0x10000000);
						}

						nodeText.setInputType(inputType);
						nodeText.setMinWidth(App.dpiScale(100));
						// In single-line mode Enter is consumed on both key down and key up, but
						// it acts only on key up. If the keyboard is fullscreen and visible, it is
						// hidden; otherwise onLockAction runs. In multi-line mode the listener
						// returns false for Enter, so the EditText handles the key itself. Back
						// commits the edit on key down.
						nodeText.setOnKeyListener(new View.OnKeyListener() {
							
							 public boolean onKey(View v, int keyCode, KeyEvent event) {
								boolean result = false;
							
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									if (!App.multiLine) {
										if (event.getAction()!=KeyEvent.ACTION_UP) {
											result = true;
										} else {
											InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
											boolean immFS = imm.isFullscreenMode();
											if (immFS && mAct.isSoftKeyBoardVisible()) {
												hideIMM();
											} else {
												mAct.onLockAction();
											}
											result = true;
										}
									}
								} else if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
									onTextEnter(true);
									result = true;
								}
								
								return result;
							}

						});
						
						nodeTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						nodeTextLayout.addView(nodeText, nodeTextLayoutParams);
						
						// The wrapper fills the root layout, so the editor's margins place it
						// relative to the root's top-left corner.
						LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						rootLayout.addView(nodeTextLayout, rootParams);
					}
				}

				positionEditText(node);
				nodeText.setVisibility(View.VISIBLE);
				nodeText.setText(node.getText());
				// Light text colours get a dark grey background so the text stays readable; other
				// colours keep the editor's default background.
				if (App.colourLight(node.style.textColour)) {
					nodeText.setBackgroundColor(Color.DKGRAY);
				}
				boolean newText = node.isNew();
				int pShowIMM = mAct.getPShowIMM();
				// Focus is requested, which can show the keyboard through onFocusChanged, when the
				// preference is 1, when it is 0 and the node is new, or when a hardware QWERTY
				// keyboard is out. Otherwise the editor appears without focus.
				if (pShowIMM==1 ||
						(pShowIMM==0 && newText) ||
						physicalKeyboardOut()) {
					nodeText.requestFocus();
				}
				// Places the cursor after the last character.
				nodeText.setSelection(nodeText.length());
				if (node.isNew()) {
					nodeText.setHint(App.defaultNodeText);
				}
			}
		}

	}
	
	/**
	 * Expects the editor to exist, and shows the keyboard whatever the preference is.
	 */
	public void focusEditText() {
		nodeText.requestFocus();
		forceShowIMM();
	}
	
	/**
     * Text input has finished.
	 * @param commit whether we should commit the changed text 
	 * or undo the operation
     */
    public void onTextEnter(boolean commit) {
    	final MapActivity mAct = getMapActivity();
		mAct.showAds();
    	final MapView mapView = mAct.getMapView();
    	mapView.unlock();

    	CommandController command = mAct.getNodeController().getCommandController();
    	
    	// The commit steps run only when both the editor and the node exist; a later call finds
    	// renameNode null and performs only the cleanup below.
    	if (nodeText!=null && renameNode!=null) {

    		if (commit) {
    			
    			String text = nodeText.getText().toString();
    			
    			// a new node left empty is removed instead of renamed
    			if (renameNode.isNew() && nodeText.length()==0) {
    				RemoveCommand rnc = 
    					new RemoveCommand(renameNode, 
    							true, 
    							mAct.getNodeController().getMapModel().linkStorage);
    				// Marked not undoable, so an undo does not bring back a new node that was left
    				// empty.
    				rnc.undoable = false;
    				command.execute(rnc);
    			} else {
    				RenameCommand rename = new RenameCommand(renameNode, text);
    				mAct.getNodeController().getMapModel().touch();
    				command.execute(rename);
    			}
    		}
    		
    		// Runs even when commit is false, so the empty-new-node removal applies only to the
    		// first edit after creation.
    		renameNode.setNew(false);
    		hideIMM();
    	}
    	renameNode = null;
    	if (nodeText!=null) {
    		nodeText.setVisibility(View.GONE);
    	}
    	// Ends an open command transaction, if there is one, after the rename or removal has run.
    	if (command.inTransaction()) {
    		command.finished();
    	}

		// Detaching the wrapper discards the editor; the finally block nulls both fields even if
		// removal throws, so isEditMode reports false and the next edit builds a fresh editor.
		try {
	    	mAct.getRootLayout().removeView(nodeTextLayout);
	    	nodeText=null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			nodeTextLayout=null;
			nodeText=null;
		}
		
    	mapView.invalidate();
    }
    
    /**
     * Acts on the selected node, which may be null. Only the zoom commands and a successful
     * UI_BACK return true; the other commands return false even when they ran.
     */
    public boolean doUICommand(int commandID) {
		boolean result = false;

    	MapActivity mAct = getMapActivity();
    	OperationController nodeController = mAct.getNodeController();
    	NodeModel node = nodeController.getMapModel().state.getSelectedNode();
    	switch (commandID) {
    		case MapViewKeyListener.UI_ZOOMIN:
    			zoomIn();
    			result = true;
    			break;
    		case MapViewKeyListener.UI_ZOOMOUT:
    			zoomOut();
    			result = true;
    			break;
    		case MapViewKeyListener.UI_RENAME:
    			editNodeText(node);
    			break;
    		case MapViewKeyListener.UI_ADD:
    			mAct.onAddButtonClick();
    			break;
    		case MapViewKeyListener.UI_DELETE:
    			mAct.onRemoveButtonClick();
    			break;
    		case MapViewKeyListener.UI_BACK:
    			NodeModel call = this.renameNode;
    			if (call!=null) {
    				call = renameNode;
    			}
    			// The result follows onLockAction's return value.
    			if (mAct.onLockAction()) {
    				result = true;
    			}
    			break;
    		case MapViewKeyListener.UI_NOTE:
    			editNote(node);
    			break;
    		case MapViewKeyListener.UI_ADD_PARENT:
    			mAct.onLongPressClick();
    			break;
    		// The navigate commands move the selection, then centre on the node that is now
    		// selected, not on the starting node.
    		case MapViewKeyListener.UI_NAVIGATE_LEFT:
    			nodeController.navigateMap(node, OperationController.LEFT);
    			mAct.centreOverNode(nodeController.getMapModel().state.getSelectedNode(), true, false);
    			break;
    		case MapViewKeyListener.UI_NAVIGATE_RIGHT:
    			nodeController.navigateMap(node, OperationController.RIGHT);
    			mAct.centreOverNode(nodeController.getMapModel().state.getSelectedNode(), true, false);
    			break;
    		case MapViewKeyListener.UI_NAVIGATE_UP:
    			nodeController.navigateMap(node, OperationController.UP);
    			mAct.centreOverNode(nodeController.getMapModel().state.getSelectedNode(), true, false);
    			break;
    		case MapViewKeyListener.UI_NAVIGATE_DOWN:
    			nodeController.navigateMap(node, OperationController.DOWN);
    			mAct.centreOverNode(nodeController.getMapModel().state.getSelectedNode(), true, false);
    			break;
    		case MapViewKeyListener.UI_FAKE_DOUBLE_TAP:
    			mAct.onDoubleTap(node, null);
    			break;
    		case MapViewKeyListener.UI_ICON:
    			mAct.showIcons();
    			break;
    		case MapViewKeyListener.UI_HYPERLINK:
    			editHyperlink(node);
    			break;
    		case MapViewKeyListener.UI_STYLES:
    			doStyles(node);
    			break;
    	}
    	
    	return result;
    }

	/**
	 * The styles menu opens only when the activity's doStyle returns true.
	 */
	private void doStyles(NodeModel node) {
    	MapActivity mAct = getMapActivity();
		if (mAct.doStyle())
			mAct.getMenuManager().getMenuBridge().showStylesMenu();
	}

	private void editHyperlink(NodeModel node) {
    	MapActivity mAct = getMapActivity();
		mAct.doHyperlink(node);
	}

	public void editNote(NodeModel node) {
    	MapActivity mAct = getMapActivity();
		// Does nothing when there is no node or the activity is gone.
		if (node!=null && mAct!=null) {
			mAct.showNoteDialog(mAct.createNoteEditorDialog(node.getID(), node.richContent, 0));
		}
	}

	/**
	 * True only when the device reports a QWERTY keyboard that is not hidden.
	 */
	public boolean physicalKeyboardOut() {
	   	MapActivity mAct = getMapActivity();
	   	int key = mAct.getResources().getConfiguration().keyboard;
	   	int hkh = mAct.getResources().getConfiguration().hardKeyboardHidden;
    	return key == Configuration.KEYBOARD_QWERTY && hkh == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	public void showIMM() {
		MapActivity mAct = getMapActivity();
		if (mAct!=null && nodeText!=null && renameNode!=null) {
			boolean newText = renameNode.isNew();
			int pShowIMM = mAct.getPShowIMM();
			if (pShowIMM==1 ||
					(pShowIMM==0 && 
							newText )) {
				forceShowIMM();
			}
		}
	}

	/**
	 * Shows the keyboard unless the device has a QWERTY keyboard whose hidden state is anything
	 * other than YES. An undefined hidden state therefore counts as an exposed keyboard here, but
	 * not in physicalKeyboardOut.
	 */
	public void forceShowIMM() {
		MapActivity mAct = getMapActivity();
		int key = mAct.getResources().getConfiguration().keyboard;
		int hkh = mAct.getResources().getConfiguration().hardKeyboardHidden;
		if (!(key == Configuration.KEYBOARD_QWERTY && hkh != Configuration.HARDKEYBOARDHIDDEN_YES)) {
			InputMethodManager imm = (InputMethodManager)mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(nodeText, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Uses the editor's window token, and does nothing when there is no editor.
	 */
	public void hideIMM() {
		if (nodeText!=null) {
			InputMethodManager imm;
			imm = (InputMethodManager)getMapActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nodeText.getWindowToken(), 0);
		}
	}

	/**
	 * Remove the currently selected node and its children.
	 */
	public void removeSelectedNode() {
		MapActivity mAct = getMapActivity();

    	OperationController nodeController = mAct.getNodeController();
    	MapModel mapModel = nodeController.getMapModel();
    	
		if (mapModel.state.getSelectedNode()!=null) {
			NodeModel node = mapModel.state.getSelectedNode();

	        if (node != null) {
	            // The next node is read before the remove command runs and is selected afterwards;
	            // when there is none, no selection command is issued.
	            NodeModel nNode = node.getNext();

	            RemoveCommand rc = new RemoveCommand(node, true, mapModel.linkStorage);
	            nodeController.getCommandController().execute(rc);
	            
	            if (nNode!=null) {
	            	SelectNodeCommand snc = new SelectNodeCommand(nNode);
		            nodeController.getCommandController().execute(snc);
	            }
	            
	            mAct.invalidateMapView();
	        }
		}

	}

	/**
	 * Reset the map zoom level.
	 */
	public void zoomReset() {
		MapActivity mAct = getMapActivity();
		MapView mapView = mAct.getMapView();
		// Returns to App.initialScale, then shows the resulting scale in the toast.
		mapView.zoomTo(App.initialScale, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());
	}

	/**
	 * Zoom in the map view.
	 */
	public void zoomIn() {
		MapActivity mAct = getMapActivity();
		MapView mapView = mAct.getMapView();
		// Steps the zoom by 0.1 and reports the new scale; zoomOut uses -0.1.
		mapView.zoom(0.1f, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());
	}

	/**
	 * Zoom out the map view.
	 */
	public void zoomOut() {
		MapActivity mAct = getMapActivity();
		MapView mapView = mAct.getMapView();
		mapView.zoom(-0.1f, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());
	}
	
	public void showZoomLevel(float scale) {
		MapActivity mAct = getMapActivity();
		if (handyToast==null) {
			// The placeholder text is always replaced before the toast is shown.
			handyToast = Toast.makeText(mAct.getApplicationContext(), "abc", Toast.LENGTH_SHORT);
		}
		String zoomText = mAct.getApplicationContext().getResources().getString(R.string.map_zoom_text);
		// For example, a scale of 1.5 shows the zoom label followed by " 1.5x".
		handyToast.setText(zoomText + " " + scale + "x");
		handyToast.show();
	}

	public void showTextSize(int size) {
		MapActivity mAct = getMapActivity();
		if (handyToast==null) {
			handyToast = Toast.makeText(mAct.getApplicationContext(), "abc", Toast.LENGTH_SHORT);
		}
		String fontSizeText = mAct.getApplicationContext().getResources().getString(R.string.map_font_size_text);
		// The size follows the label with no separator.
		handyToast.setText(fontSizeText + size);
		handyToast.show();
	}

	/**
	 * Do something in response to a double tap or long press event
	 * 
	 * @param node the node in question
	 */
	public void doAction(NodeModel node, NodeModel nearestNode,boolean longPress) {
		// Double taps use App.doubleTapAction; a long press vibrates and uses App.longPressAction
		// instead.
		int action = App.doubleTapAction;
    	MapActivity mAct = getMapActivity();
		if (longPress) {
			App.quickVibrate(mAct.getApplicationContext());
			action = App.longPressAction;
		}
		
		MenuManager menuManager = mAct.getMenuManager();
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			// For actions 0 to 4 the first gesture only opens the menu; a later one while it shows
			// selects the node and runs the gesture's action.
			if (!menuManager.isShowing()) {
				menuManager.showMenu();
			} else {
				if (node!=null) {
					SelectNodeCommand snc = new SelectNodeCommand(node);
					mAct.getNodeController().getCommandController().execute(snc);
					// Only actions 0, 1 and 2 run something here; 3 and 4 only select the node.
					switch (action) {
    				case 0:;
    					mAct.getMenuManager().getMenuBridge().getEditMenu().editNodeText();
    					break;
    				case 1:;
    					mAct.onAddButtonClick();
    					break;
    				case 2:;
    					mAct.onLongPressClick();
    					break;
					}
				}
			}
			break;
		case 5:
			// Drags the touched node, or nearestNode when the gesture hit no node. Action values
			// other than 0 to 5 do nothing.
			if (node==null) {
				node = nearestNode;
			}
			mAct.getMapView().dragManager.beginDrag(node);
			break;
		default:
			break;
		} 
	}

	public void tidyUpNodeText() {
		// Commits a visible edit, the same check editNodeText makes before starting a new one.
		if (getNodeText()!=null && getNodeText().getVisibility()==View.VISIBLE) {
			onTextEnter(true);
		}
	}

	public void removeSelectedLink() {
		MapActivity mAct = getMapActivity();
		OperationController nodeController = mAct.getNodeController();
    	MapModel mapModel = nodeController.getMapModel();
    	LinkModel link = mapModel.state.getSelectedLink();
    	// Does nothing when no link is selected.
    	if (link!=null) {
			RemoveLinkCommand rlc = new RemoveLinkCommand(link);
			nodeController.getCommandController().execute(rlc);
			mAct.invalidateMapView();
		}
	}

	public void redraw() {
		if (nodeText!=null && nodeText.getVisibility()==View.VISIBLE) {
			// Posts only while the editor is visible; the layout request runs 100 ms later through
			// handleRedraw.
			handleRedraw.sendEmptyMessageDelayed(0, 100);
		}
	}

	public void openQuicksearch() {
		MapActivity mAct = getMapActivity();
		mAct.onSearchRequested();
	}

	public void doUndo() {
		MapActivity mapAct = getMapActivity();
		if (mapAct!=null) {
			CommandController command = getMapActivity().getNodeController().getCommandController();
			// A successful undo redraws the map and saves it; when there is nothing to undo, a
			// short toast says so.
			if (command.canUndo()) {
				command.undo();
				mapAct.invalidateMapView();
				mapAct.saveMap();
			} else {
				String undoText = mapAct.getApplicationContext().getResources().getString(R.string.map_undo_nothing);
				Toast.makeText(mapAct.getApplicationContext(), undoText, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
