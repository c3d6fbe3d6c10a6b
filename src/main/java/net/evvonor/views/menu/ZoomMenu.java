/*
 * Shows four fixed buttons for quick search, zoom in, zoom out and zoom reset. Each one forwards
 * its tap to the UI controller of the map activity, reached through the menu bridge. The buttons
 * are created once in the constructor, added to the inherited mViews list in that order, and then
 * sized by setButtonSizes. The public click methods can also be called directly to get the same
 * effect as a tap.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.license.R;

public class ZoomMenu extends BaseMenu implements MenuProvider {
    private final Button mQuickSearchButton;
    private final Button mZoomInButton;
    private final Button mZoomOutButton;
    private final Button mZoomResetButton;

    /**
     * Each button has only a background drawable and no text; each listener just calls the
     * matching public method.
     */
    public ZoomMenu(MenuBridge menuBridge, Context context) {
        super(menuBridge);

        mQuickSearchButton = new Button(context);
        mQuickSearchButton.setBackgroundResource(R.drawable.menu_quicksearch);
        mQuickSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickSearchClick();
            }
        });

        mZoomInButton = new Button(context);
        mZoomInButton.setBackgroundResource(R.drawable.menu_zoom_in);
        mZoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomInClick();
            }
        });

        mZoomOutButton = new Button(context);
        mZoomOutButton.setBackgroundResource(R.drawable.menu_zoom_out);
        mZoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomOutClick();
            }
        });

        mZoomResetButton = new Button(context);
        mZoomResetButton.setBackgroundResource(R.drawable.menu_zoom_reset);
        mZoomResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomResetClick();
            }
        });

        // This order is the order the buttons take in mViews.
        mViews.add(mQuickSearchButton);
        mViews.add(mZoomInButton);
        mViews.add(mZoomOutButton);
        mViews.add(mZoomResetButton);

        // Runs once all four buttons are in mViews.
        setButtonSizes();
    }

    /**
     * Each handler looks up the activity through the bridge at call time instead of holding a
     * reference to it.
     */
    public void onZoomInClick() {
        mMenuBridge.getMapActivity().getUIController().zoomIn();
    }

    public void onZoomOutClick() {
        mMenuBridge.getMapActivity().getUIController().zoomOut();
    }

    public void onZoomResetClick() {
        mMenuBridge.getMapActivity().getUIController().zoomReset();
    }

    public void onQuickSearchClick() {
        mMenuBridge.getMapActivity().getUIController().openQuicksearch();
    }

}
