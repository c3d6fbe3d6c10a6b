/*
 * A single half-transparent button that, when tapped, vibrates briefly and asks the bridge to show
 * the full menu.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import net.evvonor.App;
import net.evvonor.license.R;

public class GatewayMenu extends BaseMenu implements MenuProvider {

	private final ImageButton mGatewayButton;

	public GatewayMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
		mGatewayButton = new ImageButton(context);
		mGatewayButton.setBackgroundResource(R.drawable.menu_gateway);
		mGatewayButton.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
               onGatewayButtonClick();
            }
        });
		
        // fade the button to half opacity
        AlphaAnimation alphaDown = new AlphaAnimation((float)0.5, (float)0.5);
        // A zero-length animation from 0.5 to 0.5 with fill-after holds the button at half opacity
        // without changing its drawable.
        alphaDown.setDuration(0);
        alphaDown.setFillAfter(true);
        mGatewayButton.startAnimation(alphaDown);
        
        setButtonSizes();
        
        mViews.add(mGatewayButton);
	}
	
	 /**
     * Gateway button to show the menu
     */
    public void onGatewayButtonClick() {
    	// The vibration comes before showMenu, so the feedback comes ahead of the menu change.
    	App.quickVibrate(mMenuBridge.getMapActivity().getApplicationContext());
        mMenuBridge.showMenu();
    }
}
