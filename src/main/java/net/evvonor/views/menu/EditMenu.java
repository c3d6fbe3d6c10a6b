/*
 * Edit menu of six buttons for the selected node: text, notes, add subnode, add sibling, remove
 * and gesture. Most handlers pass the request to the map activity or its UI controller through the
 * bridge. The gesture button instead hides this menu and brings up the mini node menu and the
 * gesture pad.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.App;
import net.evvonor.license.R;
import net.evvonor.views.MapViewKeyListener;

public class EditMenu extends BaseMenu {

	private final Button mAddSiblingButton;
	private final Button mAddSubnodeButton;
	private final Button mRemoveButton;
	private final Button mTextButton;
	private final Button mNotesButton;
	private final Button mGestureButton;

	public EditMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
        mAddSiblingButton = new Button(context);
    	mAddSiblingButton.setBackgroundResource(R.drawable.menu_core_add);
    	mAddSiblingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	addSiblingNode();
            }
        });

    	mAddSubnodeButton = new Button(context);
    	mAddSubnodeButton.setBackgroundResource(R.drawable.menu_core_add_subnode);
    	mAddSubnodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	addSubNode();
            }
        });
        
        mRemoveButton = new Button(context);
        mRemoveButton.setBackgroundResource(R.drawable.menu_core_remove);
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	removeNode();
            }
        });

        mTextButton = new Button(context);
        mTextButton.setBackgroundResource(R.drawable.menu_edit_text);
        mTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editNodeText();
            }
        });

        mNotesButton = new Button(context);
        mNotesButton.setBackgroundResource(R.drawable.menu_edit_note);
        mNotesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		editNodeNotes();
            }
        });

        mGestureButton = new Button(context);
        mGestureButton.setBackgroundResource(R.drawable.menu_tools_gesture);
        mGestureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onGestureClick();
            }
        });

        // The list order differs from the creation order: text and notes come first, then add
        // subnode, add sibling, remove and gesture.
        mViews.add(mTextButton);
		mViews.add(mNotesButton);
		mViews.add(mAddSubnodeButton);
		mViews.add(mAddSiblingButton);
        mViews.add(mRemoveButton);
		mViews.add(mGestureButton);

        setButtonSizes();
	}

	/**
	 * Adding a subnode reuses the activity's add-button handler, and adding a sibling reuses its
	 * long-press handler, so both act exactly as those do.
	 */
	private void addSubNode() {
    	mMenuBridge.getMapActivity().onAddButtonClick();
    }

    private void addSiblingNode() {
    	mMenuBridge.getMapActivity().onLongPressClick();
    }

    private void removeNode() {
    	mMenuBridge.getMapActivity().onRemoveButtonClick();
    }

    /**
     * Runs three steps in order: it opens the text editor for the bridge's selected node, moves
     * focus to it, then forces the soft keyboard up, so the keyboard has a focused view to serve.
     */
    public void editNodeText() {
    	mMenuBridge.getMapActivity().getUIController().editNodeText(mMenuBridge.getSelectedNode());
    	mMenuBridge.getMapActivity().getUIController().forceFocus();
    	mMenuBridge.getMapActivity().getUIController().forceShowIMM();
	}

	private void editNodeNotes() {
		// UI command 8 opens the node note editor
		mMenuBridge.getMapActivity().getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
    }

	/**
	 * Hides the full menu first, then shows the mini node menu with the App.lefty setting, then
	 * the gesture menu.
	 */
	public void onGestureClick() {
		mMenuBridge.hideMenu();

		mMenuBridge.showMiniNodeMenu(App.lefty); // show the mini node edit menu
		mMenuBridge.showGestureMenu();
	}

}
