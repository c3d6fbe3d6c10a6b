package net.evvonor.views.menu;

import android.content.Context;
import android.view.MotionEvent;

import net.evvonor.activities.MapActivity;
import net.evvonor.gestures.GestureOperator;
import net.evvonor.gestures.GestureResponse;
import net.evvonor.gestures.GestureSpace;
import net.evvonor.models.NodeModel;

/**
 * A gesture pad whose recognised gestures trigger edits on the current node.
 */
public class GestureMenu extends BaseMenu implements MenuProvider {
	
	private final GestureSpace mGestureView;
    private final GestureOperator mGestureOperator;

	public GestureMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		
        mGestureView = new GestureSpace(context, null, mapActivity) {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap is always reported as consumed, whatever the base handler returns.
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
				NodeModel node = getNode();
				
			    // Gesture codes 1 to 4 and 6 map to actions; any other code, including 5, only
			    // redraws the map.
			    switch (action) {
		        case 1:
		        	mapActivity.editNodeText(node);
		            break;
		        case 2:
		        	GestureMenu.this.mMenuBridge.getTextMenu().textColour();
		            break;
		        case 3:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeColour();
		            break;
		        case 4:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeIcons();
		            break;
		        case 6:
		        	GestureMenu.this.mMenuBridge.getNodeMenu().nodeGraphic();
		        	
		            break;
		        default:
		        	break;
		        }
		        mapActivity.invalidateMapView();
			}
        };
        
        GestureResponse response = new GestureResponse(context, mGestureOperator);
        mGestureView.addOnGesturePerformedListener(response);
        mGestureView.setGestureHandler(response);
        
        mViews.add(mGestureView);
	}

}
