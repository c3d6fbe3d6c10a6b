/*
 * Supplies five buttons (cut, copy, paste, move up and move down) that act on the selected node of
 * the map activity reached through the bridge. Each handler asks the activity's node controller
 * for the change, then marks the controller dirty and invalidates the map view so the map redraws.
 * The cut, copy and paste actions also show a tip.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public class CopyMenu extends BaseMenu implements MenuProvider {

	private final Button mCopyButton;
	private final Button mCutButton;
	private final Button mPasteButton;
	private final Button mNodeUpButton;
	private final Button mNodeDownButton;
	
	public CopyMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
		// Each button shows only its drawable background and passes clicks to the matching handler
		// below.
		mCopyButton = new Button(context);
    	mCopyButton.setBackgroundResource(R.drawable.menu_copy_copy);
    	mCopyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onCopyClick();
            }
        });
    	
    	mCutButton = new Button(context);
    	mCutButton.setBackgroundResource(R.drawable.menu_copy_cut);
    	mCutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onCutClick();
            }
        });

    	mPasteButton = new Button(context);
		mPasteButton.setBackgroundResource(R.drawable.menu_copy_paste);
		mPasteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onPasteClick();
            }
        });
		
		mNodeUpButton = new Button(context);
		mNodeUpButton.setBackgroundResource(R.drawable.menu_edit_node_up);
		mNodeUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	nodeUp();
            }
        });

    	mNodeDownButton = new Button(context);
		mNodeDownButton.setBackgroundResource(R.drawable.menu_edit_node_down);
		mNodeDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	nodeDown();
            }
        });

        // Buttons are listed in this order, with cut before copy, which is not the order they are
        // created in.
        mViews.add(mCutButton);
        mViews.add(mCopyButton);
        mViews.add(mPasteButton);
        mViews.add(mNodeUpButton);
        mViews.add(mNodeDownButton);

        setButtonSizes();
	}
	
	public void onCopyClick() {
    	MapActivity mapActivity = mMenuBridge.getMapActivity();

		NodeModel node = mapActivity.getSelectedNode();
		mapActivity.getNodeController().copyNode(node);

		mapActivity.getNodeController().dirty(); 
		mapActivity.invalidateMapView();
		mMenuBridge.showTip(R.string.menu_copy);
	}
	
	/**
	 * When no node is selected, nothing happens, and no tip is shown either.
	 */
	public void onCutClick() {
    	MapActivity mapActivity = mMenuBridge.getMapActivity();

    	NodeModel node = mapActivity.getSelectedNode();
    	if (node != null) {
    		mapActivity.getNodeController().cutNode(node);
    		mapActivity.getNodeController().dirty(); 
    		mapActivity.invalidateMapView();
    		mMenuBridge.showTip(R.string.menu_cut);
    	}
	}
	
	/**
	 * Needs a selected node as the target and takes the clipboard node from the map model's state.
	 * With no selection the click does nothing. With an empty clipboard a short toast reports it
	 * and the map is left unchanged.
	 */
	public void onPasteClick() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel node = mapActivity.getSelectedNode();
		MapModel mapModel = mapActivity.getNodeController().getMapModel();

	    if (node != null) {
			NodeModel cbNode = mapModel.state.getCbNode();
			if (cbNode == null) {
				String mes = mapActivity.getApplicationContext().getResources().getString(R.string.map_toolbar_arrange_paste_nothing);
				Toast.makeText(mapActivity.getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			} else {
				mapActivity.getNodeController().pasteNode(node, cbNode, false);
	    		mapActivity.getNodeController().dirty(); 
	    		mapActivity.invalidateMapView();
				mMenuBridge.showTip(R.string.menu_paste);
			}
	    }
	}
	
	/**
	 * Reads the selection from the map model's state rather than from the activity, as the
	 * clipboard handlers do. The vibration fires on every press, even when nothing is selected and
	 * no move follows.
	 */
	private void nodeUp() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		// this is essentially similar to the move Up of a node
		MapModel mapModel = mapActivity.getNodeController().getMapModel();
		// check for selected nodes 
		NodeModel node = mapModel.state.getSelectedNode();
		
		App.quickVibrate(mapActivity.getApplicationContext());

		if(node != null) {
			mapActivity.getNodeController().shiftUp(node);
			mapActivity.getNodeController().dirty(); 
			mapActivity.invalidateMapView();
		}
	}

	/**
	 * Works like nodeUp but calls shiftDown, again vibrating whether or not a node is selected.
	 */
	private void nodeDown() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		// this is essentially similar to the move Down of a node
		MapModel mapModel = mapActivity.getNodeController().getMapModel();
		// check for selected nodes 
		NodeModel node = mapModel.state.getSelectedNode();
		
		App.quickVibrate(mapActivity.getApplicationContext());
		
		if(node != null) {
			mapActivity.getNodeController().shiftDown(node);
			mapActivity.getNodeController().dirty(); 
			mapActivity.invalidateMapView();
		}
	}

}
