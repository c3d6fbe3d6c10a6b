/*
 * A compact node menu of four buttons. Each click goes to a handler on the map activity or, for
 * gestures, on the menu bridge.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.license.R;

public class MiniNodeMenu extends BaseMenu implements MenuProvider
    {
    private final Button mAddSubNodeButton;
    private final Button mAddSiblingNodeButton;
    private final Button mRemoveNodeButton;
    private final Button mGesturesButton;
    
    public MiniNodeMenu(MenuBridge menuBridge, Context context)
        {
        super(menuBridge);
        
        mAddSubNodeButton = new Button(context);
        mAddSubNodeButton.setBackgroundResource(R.drawable.menu_quick_add_subnode);
        mAddSubNodeButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onAddSubNodeClick(); }   
            });
        
        mAddSiblingNodeButton = new Button(context);
        mAddSiblingNodeButton.setBackgroundResource(R.drawable.menu_quick_add);
        mAddSiblingNodeButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onAddSiblingNodeClick(); }   
            });
        
        mRemoveNodeButton = new Button(context);
        mRemoveNodeButton.setBackgroundResource(R.drawable.menu_quick_remove);
        mRemoveNodeButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onRemoveNodeClick(); }   
            });
        
        mGesturesButton = new Button(context);
        mGesturesButton.setBackgroundResource(R.drawable.menu_quick_gesture);
        mGesturesButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v) { onGestureClick(); }   
            });
        
        // The gesture, remove and add-subnode buttons go into mViews in this order, and
        // setButtonSizes is called only after all three are added.
        mViews.add(mGesturesButton);
        mViews.add(mRemoveNodeButton);
        mViews.add(mAddSubNodeButton);
        
        setButtonSizes();
        }
    
    public void onAddSubNodeClick()
        {
        mMenuBridge.getMapActivity().onAddButtonClick();
        }   
    
    /**
     * Adding a sibling goes through the activity's onLongPressClick handler, not the
     * onAddButtonClick used by the add-subnode button.
     */
    public void onAddSiblingNodeClick()
        {
        mMenuBridge.getMapActivity().onLongPressClick();
        }   
    
    public void onRemoveNodeClick()
        {
        mMenuBridge.getMapActivity().onRemoveButtonClick();
        }   
    
    /**
     * Unlike the other actions, this goes through the bridge instead of the map activity.
     */
    public void onGestureClick()
        {
        mMenuBridge.showGestureMenu();
        }   
    }
