/*
 * A menu of three node-styling actions: pick a node colour, step to the next node graphic, and
 * open the icon chooser. Both style actions copy the selected node's NodeStyle, change one field,
 * and pass the copy to the node controller's setStyle with the StyleOptions flag for that field.
 * The bridge's cascade checkbox is read when the change is applied and passed on as doSub. When
 * doSub is set, the graphic change also marks the controller dirty and re-centres through a
 * CentreNodeCommand.
 */
package net.evvonor.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.activities.StyleOptions;
import net.evvonor.command.CentreNodeCommand;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.NodeStyle;
import net.evvonor.views.ColorPickerDialog;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

public class NodeMenu extends BaseMenu
	{
    private final Button mNodeColourButton;
    private final Button mNodeGraphicButton;
    private final Button mIconsButton;
	
	public NodeMenu(MenuBridge menuBridge, Context context)
		{
		super(menuBridge);
        
        mNodeColourButton = new Button(context);
        mNodeColourButton.setBackgroundResource(R.drawable.menu_present_node_colour);
        mNodeColourButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { nodeColour(); }   
            });
        
        mNodeGraphicButton = new Button(context);
        mNodeGraphicButton.setBackgroundResource(R.drawable.menu_present_node_graphic);
        mNodeGraphicButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { nodeGraphic(); }   
            });
        
        mIconsButton = new Button(context);
        mIconsButton.setBackgroundResource(R.drawable.menu_present_icons);
        mIconsButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { nodeIcons(); }   
            });
        
        mViews.add(mNodeColourButton);
        mViews.add(mNodeGraphicButton);
        mViews.add(mIconsButton);

        setButtonSizes();
		}

    public void nodeColour()
        {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        
      	ColorPickerDialog.OnColorChangedListener onChange =
      		new ColorPickerDialog.OnColorChangedListener()
      		{
      		public void colorChanged (int color)
	       		{
        		// The selected node is looked up again when a colour is chosen, not captured when
        		// the dialog opens.
        		NodeModel eNode = mMenuBridge.getMapActivity().getSelectedNode();
      			// Adds the colour to App's recent list, which the next picker receives as
      			// App.lastNodeColours.
      			App.addNodeLastColour(color);
      			
      			// Edits a copy, so the node's own style changes only through setStyle.
      			NodeStyle style = new NodeStyle(eNode.style);
      			style.colour = color;
	    	    eNode.state = NodeState.NONE;
		    	boolean doSub = mMenuBridge.isCascadeChecked();
		    	
		    	StyleOptions options = new StyleOptions();
		    	options.doGraphicColour = true;
		    	mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			    mapActivity.getNodeController().redraw();  
		        mapActivity.getMapView().invalidate();
	       		}
      		};
      		
      	NodeModel node = mapActivity.getSelectedNode();
      	
      	// With nothing selected, no dialog opens.
      	if (node != null)
      		{
	       	Dialog colorPicker = new ColorPickerDialog(
	        		mapActivity,
	        		onChange, 
	        		node.style.colour, App.lastNodeColours);
	      
	       	
	       	mapActivity.safeShowDialog(colorPicker);
      		}
	   	}
    
    public void nodeGraphic()
    	{
    	final MapActivity mapActivity = mMenuBridge.getMapActivity();
    	NodeModel eNode = mapActivity.getSelectedNode();
    	
		if (mapActivity != null && eNode != null)
	    	{
    	    NodeStyle style = new NodeStyle(eNode.style);
	    	
		    // Advances the copy to the next graphic; the root check below may then replace it.
		    style.nextGraphic();
		    
		    // The root node may not cycle onto graphic 3
		    if (eNode.parentNode == null && style.graphic == NodeTextGraphic.ID)
		    	style.graphic = NodeBasicGraphic.ID;
		    
		    boolean doSub = mMenuBridge.isCascadeChecked();
		    StyleOptions options = new StyleOptions();
		    options.doGraphic = true;
		    mapActivity.getNodeController().setStyle(eNode, style, false, doSub, true, options);
		    
		    // When cascading, the controller is marked dirty and re-centring runs through the
		    // command controller. Either way the map view is invalidated after.
		    if (doSub)
		    	{
    	    	mapActivity.getNodeController().dirty();
		    	CentreNodeCommand cnc = new CentreNodeCommand(eNode);
		    	mapActivity.getNodeController().getCommandController().execute(cnc);
		    	}
		    
		    mapActivity.getMapView().invalidate();
	    	}
    	}
    
    /**
     * The icon chooser is left to the activity; no selection check happens here.
     */
    public void nodeIcons()
    	{
    	final MapActivity mapActivity = mMenuBridge.getMapActivity();
    	mapActivity.showIcons();
    	}
	}
