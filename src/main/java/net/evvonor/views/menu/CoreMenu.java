/*
 * Top-level menu of three buttons: edit, presentation and tools. Clicks on edit and tools ask the
 * bridge to show the edit menu or the tools menu, so the user moves one level down from here. Each
 * button shows only its drawable and sends its click to a private handler.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.license.R;

public class CoreMenu extends BaseMenu {

	private final Button mEditButton;
	private final Button mPresentationButton;
	private final Button mToolsButton;

	public CoreMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);

        mEditButton = new Button(context);
        mEditButton.setBackgroundResource(R.drawable.menu_core_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		onEditClick();
            }
        });

        mPresentationButton = new Button(context);
        mPresentationButton.setBackgroundResource(R.drawable.menu_core_presentation);
        mPresentationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onPresentationClick();
            }
        });

        mToolsButton = new Button(context);
        mToolsButton.setBackgroundResource(R.drawable.menu_core_tools);
        mToolsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		onToolsClick();
            }
        });

        // The order of addition is the order in which getMenuItems returns the buttons: edit,
        // presentation, tools.
        mViews.add(mEditButton);
        mViews.add(mPresentationButton);
        mViews.add(mToolsButton);

        setButtonSizes();
	}

	private void onEditClick() {
		mMenuBridge.showEditMenu();        		
	}

	private void onPresentationClick() {
    	
    }

	private void onToolsClick() {
		mMenuBridge.showToolsMenu();
	}

}
