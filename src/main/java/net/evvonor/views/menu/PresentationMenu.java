/*
 * A nine-button menu that styles the selected node and its text: node colour, node graphic, icons,
 * text colour, text size up and down, and bold, italic and strike toggles. Each style action
 * copies the selected node's NodeStyle, changes one field, passes the copy to the node
 * controller's setStyle with the StyleOptions flag for that field, and then redraws the map view.
 * Unlike NodeMenu, this menu does not read cascading from the bridge: every action sets a local
 * doSub to false, so the blocks guarded by it are skipped. Every action except nodeIcons does
 * nothing when no node is selected.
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
import net.evvonor.views.MapView;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

public class PresentationMenu extends BaseMenu
    {
    private final Button mNodeColourButton;
    private final Button mNodeGraphicButton;
    private final Button mIconsButton;
    private final Button mTextColourButton;
    private final Button mTextBiggerButton;
    private final Button mTextSmallerButton;
    private final Button mTextBoldButton;
    private final Button mTextItalicButton;
    private final Button mTextStrikeButton;
    
    public PresentationMenu(MenuBridge menuBridge, Context context)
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
        
        mTextColourButton = new Button(context);
        mTextColourButton.setBackgroundResource(R.drawable.menu_present_text_colour);
        mTextColourButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textColour(); }   
            });
        
        mTextBiggerButton = new Button(context);
        mTextBiggerButton.setBackgroundResource(R.drawable.menu_present_text_bigger);
        mTextBiggerButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textBigger(); }   
            });
        
        mTextSmallerButton = new Button(context);
        mTextSmallerButton.setBackgroundResource(R.drawable.menu_present_text_smaller);
        mTextSmallerButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textSmaller(); }   
            });
        
        mTextBoldButton = new Button(context);
        mTextBoldButton.setBackgroundResource(R.drawable.menu_present_text_bold);
        mTextBoldButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textBold(); }   
            });
        
        mTextItalicButton = new Button(context);
        mTextItalicButton.setBackgroundResource(R.drawable.menu_present_text_italic);
        mTextItalicButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textItalic(); }   
            });
        
        mTextStrikeButton = new Button(context);
        mTextStrikeButton.setBackgroundResource(R.drawable.menu_present_text_strike);
        mTextStrikeButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                { textStrike(); }   
            });
        
        // All nine go into mViews, node actions first, before setButtonSizes is called.
        mViews.add(mNodeColourButton);
        mViews.add(mNodeGraphicButton);
  		mViews.add(mIconsButton);
  		mViews.add(mTextColourButton);
  		mViews.add(mTextBiggerButton);
  		mViews.add(mTextSmallerButton);
  		mViews.add(mTextBoldButton);
  		mViews.add(mTextItalicButton);
  		mViews.add(mTextStrikeButton);

        setButtonSizes();
        }
    
    private void nodeColour()
    	{
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        
      	ColorPickerDialog.OnColorChangedListener onChange =
      		new ColorPickerDialog.OnColorChangedListener()
      		{
      		public void colorChanged (int color)
	       		{
        		// Looked up again when a colour is chosen, so a selection change while the picker
        		// is open styles the newly selected node.
        		NodeModel eNode = mMenuBridge.getMapActivity().getSelectedNode();
      			// The chosen colour joins App's recent node colours, which the next picker offers.
      			App.addNodeLastColour(color);
      			
      			NodeStyle style = new NodeStyle(eNode.style);
      			style.colour = color;
	    	    eNode.state = NodeState.NONE;
		    	boolean doSub = false;
		    	
		    	// doGraphicColour is the only flag set, naming the node colour as the changed
		    	// field.
		    	StyleOptions options = new StyleOptions();
		    	options.doGraphicColour = true;
		    	mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			    mapActivity.getNodeController().redraw();  
		        mapActivity.getMapView().invalidate();
	       		}
      		};
      		
      	// Like NodeMenu, a click with no node selected does nothing.
      	NodeModel node = mapActivity.getSelectedNode();
      	if (node == null)
      		return;

	       	Dialog colorPicker = new ColorPickerDialog(
	        		mapActivity,
	        		onChange, 
	        		node.style.colour, App.lastNodeColours);
	      
	       	
	       	mapActivity.safeShowDialog(colorPicker);
    	}
    
    private void nodeGraphic()
		{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		if (eNode == null)
			return;
		
		// A copy, so the node's style changes only through setStyle.
		NodeStyle style = new NodeStyle(eNode.style);
		
		style.nextGraphic();
		
		// The root node may not cycle onto graphic 3
		if (eNode.parentNode == null && style.graphic == NodeTextGraphic.ID)
			style.graphic = NodeBasicGraphic.ID;
		
		boolean doSub = false;
		StyleOptions options = new StyleOptions();
		options.doGraphic = true;
		// The third argument is false for the graphic change, while the colour and text actions in
		// this menu pass true.
		mapActivity.getNodeController().setStyle(eNode, style, false, doSub, true, options);
		
		// doSub is false, so only the else branch runs; both branches end in the same invalidate.
		if (doSub)
			{
        	mapActivity.getNodeController().dirty();
			CentreNodeCommand cnc = new CentreNodeCommand(eNode);
			mapActivity.getNodeController().getCommandController().execute(cnc);
			
			mapActivity.getMapView().invalidate();
			}
		else
			{
			mapActivity.getMapView().invalidate();
			}
		}
	
	private void nodeIcons()
		{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		// No selection check here; showing the icons is left to the activity.
		mapActivity.showIcons();
		}
    
    private void textColour()
    	{
    	final MapActivity mapActivity = mMenuBridge.getMapActivity();
    	// Unlike nodeColour, the node is captured when the picker opens, and the listener styles
    	// that node even if the selection changes meanwhile.
    	final NodeModel eNode = mapActivity.getSelectedNode();
    	
	    ColorPickerDialog.OnColorChangedListener onChange =
	    	new ColorPickerDialog.OnColorChangedListener()
	    	{
	    	public void colorChanged (int color)
	    		{
		    	if (eNode != null)
		    		{
		    		// Text colours keep their own recent list, App.lastTextColours, apart from
		    		// node colours.
		    		App.addTextLastColour(color);
		    		
		    		boolean doSub = false;
		    		NodeStyle style = new NodeStyle(eNode.style);
		    		style.textColour = color;
		    		
		    		StyleOptions options = new StyleOptions();
		    		options.doFontColour = true;
		    		mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
		    		
		    		if (doSub)
		    			mapActivity.getMapView().invalidate();
		    		
		    		// Shows the input method again once the colour is applied, undoing the hideIMM
		    		// done before the dialog opened.
		    		mapActivity.getUIController().showIMM();
		    		}
	    		}
	    	};

    	if (eNode == null)
    		return;
    	
    	// The input method is hidden before the picker is shown.
    	mapActivity.getUIController().hideIMM();
    	
   	    Dialog colorPicker = new ColorPickerDialog(
	        	mapActivity, 
	        	onChange, 
	        	eNode.style.textColour, App.lastTextColours);
	      
    	mapActivity.safeShowDialog(colorPicker);
    	}
    
    private void textBigger()
		{
	   	final MapActivity mapActivity = mMenuBridge.getMapActivity();
	   	NodeModel eNode = mapActivity.getSelectedNode();
	   	
	   	if (eNode != null)
	   		{
	   		NodeStyle style = new NodeStyle(eNode.style);
			// Steps the size up by one and clamps it at NodeStyle.TEXT_LARGE. A node already at
			// the largest size keeps that size, and setStyle and the redraw still run.
			style.textSize ++;
			
			if (style.textSize > NodeStyle.TEXT_LARGE)
				style.textSize = NodeStyle.TEXT_LARGE;
			
			// The UI controller shows the new size before it is applied.
			mapActivity.getUIController().showTextSize(style.textSize);
			
			boolean doSub = false;
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			// doFontSize is the only flag set, naming the size as the changed field.
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			
			if (doSub)
				{
				mapActivity.getMapView().invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode);
				mapActivity.getNodeController().getCommandController().execute(cnc);
				}
			
			// Marked dirty and redrawn whether or not the size actually changed.
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
			}
		}
    
    private void textSmaller()
		{
	   	final MapActivity mapActivity = mMenuBridge.getMapActivity();
	   	NodeModel eNode = mapActivity.getSelectedNode();
	   	MapView mapView = mapActivity.getMapView();
	   	
	   	if (eNode != null)
	   		{
	   		NodeStyle style = new NodeStyle(eNode.style);
			// Mirror of textBigger: one step down, clamped at NodeStyle.TEXT_SMALL.
			style.textSize --;
			
			if (style.textSize < NodeStyle.TEXT_SMALL)
				style.textSize = NodeStyle.TEXT_SMALL;
			
			mapActivity.getUIController().showTextSize(style.textSize);

			boolean doSub = false;
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			
			if (doSub)
				{
				mapView.invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode);
				mapActivity.getNodeController().getCommandController().execute(cnc);
				}
			
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
			}
		}
    
    /**
     * Bold, italic and strike each flip one flag on a copy and hand it to doTextStyle; these three
     * do nothing when no node is selected.
     */
    private void textBold()
    	{
    	MapActivity mapActivity = mMenuBridge.getMapActivity();
        NodeModel eNode = mapActivity.getSelectedNode();
        
		if (eNode == null)
			return;
		NodeStyle style = new NodeStyle(eNode.style);
		style.textBold = !style.textBold;
		doTextStyle(style);
    	}
    
    private void textItalic()
    	{
    	MapActivity mapActivity = mMenuBridge.getMapActivity();
        NodeModel eNode = mapActivity.getSelectedNode();
        
		if (eNode == null)
			return;
		NodeStyle style = new NodeStyle(eNode.style);
		style.textItalic = !style.textItalic;
		doTextStyle(style);
    	}
    
    private void textStrike()
    	{
    	MapActivity mapActivity = mMenuBridge.getMapActivity();
        NodeModel eNode = mapActivity.getSelectedNode();
        
		if (eNode == null)
			return;
		NodeStyle style = new NodeStyle(eNode.style);
		style.textStrike = !style.textStrike;
		doTextStyle(style);
    	}
    
    /**
     * Applies a style built by a toggle method to the selected node, which is looked up again
     * here. The callers built the style from that same selection in the same call, so both refer
     * to one node. Example: a node that is not bold yields a copy with textBold true, applied with
     * only doFontStyle set.
     */
    private void doTextStyle(NodeStyle style)
		{   
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		if (eNode != null) 
			{
			boolean doSub = false;
			
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			// The controller is marked dirty after setStyle, then the map view is invalidated to
			// redraw.
			mapActivity.getNodeController().dirty();
			
			mapActivity.getMapView().invalidate();
			}
		}
    }
