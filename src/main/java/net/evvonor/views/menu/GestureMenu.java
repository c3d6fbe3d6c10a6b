/*
 * Wraps a gesture pad as the menu's only view. A GestureResponse built around the operator is
 * attached to the pad. The operator's onComplete maps each action code to a node edit step through
 * the activity or the text and node menus, then always redraws the map.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.MotionEvent;

import net.evvonor.activities.MapActivity;
import net.evvonor.gestures.GestureOperator;
import net.evvonor.gestures.GestureResponse;
import net.evvonor.gestures.GestureSpace;
import net.evvonor.models.NodeModel;

public class GestureMenu extends BaseMenu implements MenuProvider {
	
	private final GestureSpace mGestureView;
    private final GestureOperator mGestureOperator;

	public GestureMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
		// Declared final so the anonymous subclasses below can capture it.
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		
        mGestureView = new GestureSpace(context, null, mapActivity) {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The parent handler still runs, but the tap is always reported as consumed,
				// whatever it returns.
				if (super.onSingleTapUp(e)) {
				}
				return true;
			}
        };
        
        mGestureView.setFocusable(false);
        
        // maps recognised gestures to node actions
        mGestureOperator = new GestureOperator(mapActivity, mGestureView) {
			@Override
			public void onComplete(int action) {
				// The node comes from the operator and only the text edit case uses it; the other
				// cases act on the selection through the bridge's menus.
				NodeModel node = getNode();
				
			    // The edit and style codes map to actions; any other code, including
			    // NODE_LINK_MODE, only redraws the map.
			    switch (action) {
		        case GestureOperator.EDIT_NODE_TEXT:
		        	mapActivity.editNodeText(node);
		            break;
		        case GestureOperator.EDIT_TEXT_COLOR:
		        	GestureMenu.this.mMenuBridge.getTextMenu().textColour();
		            break;
		        case GestureOperator.EDIT_NODE_COLOR:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeColour();
		            break;
		        case GestureOperator.EDIT_NODE_ICONS:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeIcons();
		            break;
		        case GestureOperator.NODE_STYLE_MODE:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeGraphic();
		        	
		            break;
		        default:
		        	break;
		        }
		        mapActivity.invalidateMapView();
			}
        };
        
        GestureResponse response = new GestureResponse(context, mGestureOperator);
        // The same response object is registered both as the listener for performed gestures and
        // as the pad's gesture handler.
        mGestureView.addOnGesturePerformedListener(response);
        mGestureView.setGestureHandler(response);
        
        mViews.add(mGestureView);
	}

}
