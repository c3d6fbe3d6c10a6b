/*
 * Shows a dialog of icon toggle buttons and applies the chosen icons to the map's selected node.
 * The constructor builds a scroll view holding a flow of toggle buttons, one per icon whose name
 * lacks the "internal_" prefix, plus a clear button, and keeps the buttons in iButtons keyed by
 * icon name. prepareForNode checks the buttons for the icons a node already has. Pressing OK sends
 * one IconCommand per button inside a begin/finished pair, and the clear button removes the icons
 * at once. Both then redraw the map if the activity is still reachable.
 */
package net.evvonor.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.IconCommand;
import net.evvonor.controllers.OperationController;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;

public class IconDialogManager{

	/**
	 * Held weakly, so this manager does not keep the activity reachable; every use checks get()
	 * for null first.
	 */
	private final WeakReference<MapActivity> weakMapActivity;		
	final ScrollView scroll;
	final PredicateLayout flow;
	final Button clearButton;
	final LinearLayout container;
	final Dialog dialog;
	private final OperationController opController;
	HashMap<String, ToggleButton> iButtons;
    protected NodeModel eNode = null;

	public IconDialogManager(MapActivity activity, OperationController operationController) {
		this.weakMapActivity = new WeakReference<MapActivity>(activity);
		// The views are built with the application context, not the activity.
		scroll = new ScrollView(activity.getApplicationContext());
		flow = new PredicateLayout(activity.getApplicationContext());
        clearButton = new Button(activity.getApplicationContext());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	IconDialogManager.this.clearNodeIcons();
            }
        });
        clearButton.setText(activity.getString(R.string.map_icons_clear));
        container = new LinearLayout(activity.getApplicationContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        container.addView(flow);
        container.addView(clearButton);
        scroll.addView(container);
        this.opController = operationController;
        
        iButtons = new HashMap<String, ToggleButton>();
        // Must run last: createDialog fills iButtons and flow, so both have to exist already.
        dialog = createDialog(activity);
       
	}

	/**
	 * Builds one toggle button per visible icon and wraps them in an OK/Cancel dialog.
	 */
	protected Dialog createDialog(Context context) {
		
        // Keys of App.iconID are drawable resource ids and values are icon names; the name, not
        // the id, becomes each button's tag and map key.
        for(Integer i : App.iconID.keySet()){
        	if(!App.iconID.get(i).startsWith("internal_")){
        		ToggleButton iButton = new ToggleButton(context.getApplicationContext());
        		Drawable dIcon =  context.getApplicationContext().getResources().getDrawable(i);
        		iButton.setTextOn("");
        		iButton.setTextOff("");
        		iButton.setText("");
        		// The text is empty and nearly zero in size, so the drawable placed above it fills
        		// the button.
        		iButton.setTextSize((float)0.1);
        		iButton.setPadding(0, App.dpiScale(15), 0, 0);
	            iButton.setHeight(App.dpiScale(55));
        		iButton.setCompoundDrawablesWithIntrinsicBounds( null, dIcon, null, null);
        		iButton.setOnClickListener(
        				new View.OnClickListener(){
		        			public void onClick(View v){

		        			}
		        		});
        		
        		// onIconToggle reads this tag back as the icon name for the command.
        		iButton.setTag(App.iconID.get(i));
        		iButtons.put(App.iconID.get(i),iButton);
        		flow.addView(iButton);
        	}
        }

        // Cancel has no listener, so the dialog just closes and the node keeps its icons, though
        // the toggles stay as the user left them.
        return new AlertDialog.Builder(context)
        		
        		.setTitle(null)
		
                .setIcon(null)
                
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                        applyIcons();
                        
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
	}

    
	/**
	 * Every button yields a command, checked or not, so icons whose buttons are off are sent with
	 * false. HashMap iteration gives no fixed order.
	 */
	protected void applyIcons(){
		opController.getCommandController().begin();
		
		Iterator<ToggleButton> iter = iButtons.values().iterator();
		while(iter.hasNext()){
			ToggleButton b = iter.next();
			onIconToggle(b,b.isChecked());
		}
		opController.getCommandController().finished();
		// get() returns null once the activity has been collected, and the redraw is then skipped.
		if(weakMapActivity != null && weakMapActivity.get() != null)
		weakMapActivity.get().invalidateMapView();
	}
	
	/**
	 * Unchecks the toggles first so the dialog matches the cleared node. The command runs at once,
	 * outside any begin/finished pair.
	 */
	private void clearNodeIcons() {
		clearButtons();
		NodeModel node = opController.getMapModel().state.getSelectedNode();
		if(node != null){
			IconCommand ic = new IconCommand(node,null,true);
			opController.getCommandController().execute(ic);
			if(weakMapActivity != null && weakMapActivity.get() != null)
				weakMapActivity.get().invalidateMapView();
		}
	}

	/**
	 * Stores the node and checks a button for each icon name it holds. Names with no button are
	 * ignored, and a null node leaves every toggle off.
	 */
	public void prepareForNode(NodeModel node) {
		this.eNode = node;
		clearButtons();
		if(node != null){
			// icons must be non-null before the loop, so it is initialised on demand.
			if (eNode.style.icons == null) eNode.style.initIcons();
			for(String iKey : eNode.style.icons){
				if(iButtons.get(iKey) != null) iButtons.get(iKey).setChecked(true);
			}
		}
	}

	private void clearButtons(){
		for(ToggleButton tb : iButtons.values()){
			tb.setChecked(false);
		}
	}
	/**
	 * Acts on the map's currently selected node, not on eNode; with no selection nothing is
	 * executed.
	 */
	public void onIconToggle(ToggleButton clicked, boolean isChecked){
		String tag = (String)clicked.getTag();
		NodeModel node = opController.getMapModel().state.getSelectedNode();
		if(node != null){
			IconCommand ic;
			ic = new IconCommand(node,tag,isChecked);
			opController.getCommandController().execute(ic);
		}
	}
	/**
	 * dialog is final and set in the constructor, so the null check only guards against getDialog
	 * being overridden.
	 */
	public void cleanUp(){
		if(getDialog() != null){
			getDialog().dismiss();
		}
	}
	public Dialog getDialog() {
		return dialog;
	}
}
