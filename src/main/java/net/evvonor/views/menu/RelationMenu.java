/*
 * A three-button menu for links between nodes: add a link, delete the selected link and style the
 * selected link, each handed to the map activity. tidyUp clears any link selection held in the map
 * model's state and swallows failures.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.license.R;

public class RelationMenu extends BaseMenu implements MenuProvider
	{
    private final Button mAddButton;
    private final Button mRemoveButton;
    private final Button mStyleButton;
	
	public RelationMenu(MenuBridge menuBridge, Context context)
	    {
        super(menuBridge);
        
        mAddButton = new Button(context);
        mAddButton.setBackgroundResource(R.drawable.menu_relation_add);
        mAddButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onAddClick(); }   
            });
        
        mRemoveButton = new Button(context);
        mRemoveButton.setBackgroundResource(R.drawable.menu_relation_remove);
        mRemoveButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onRemoveClick(); }   
            });
        
        mStyleButton = new Button(context);
        mStyleButton.setBackgroundResource(R.drawable.menu_relation_colour);
        mStyleButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onStyleClick(); }   
            });
        
        mViews.add(mAddButton);
        mViews.add(mRemoveButton);
        mViews.add(mStyleButton);
        
        setButtonSizes();
	    }

	private void onAddClick()
	    {
		// The link is started first, then a tip asks the user to choose the target node.
		mMenuBridge.getMapActivity().addLink();
		mMenuBridge.showTip(R.string.menu_relation_select_target);
	    }
	
	private void onRemoveClick()
	    {
		mMenuBridge.getMapActivity().deleteSelectedLink();
	    }
	
	private void onStyleClick()
	    {
		mMenuBridge.getMapActivity().styleSelectedLink();
	    }
	
	/**
	 * Each step of the chain is null-checked, and the selection is written only when a link is
	 * actually selected. Any exception thrown along the way is caught and its stack trace printed,
	 * so no Exception reaches the caller.
	 */
	public void tidyUp()
		{
		try {
			if (mMenuBridge != null 
				&& mMenuBridge.getMapActivity() != null
				&& mMenuBridge.getMapActivity().getNodeController().getMapModel() != null
				&& mMenuBridge.getMapActivity().getNodeController().getMapModel().state.getSelectedLink() != null)
				{
				mMenuBridge.getMapActivity().getNodeController().getMapModel().state.setSelectedLink(null);
				}
		} catch (Exception e)
			{
			e.printStackTrace();
			}	
		}
	}
