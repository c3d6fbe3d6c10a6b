/*
 * Builds each sub-menu around one shared MenuBridge, and the bridge places each menu's item views
 * into the containers of a MenuFrame: the vertical, top, cascade, mini and gateway layouts. A
 * core-button click on the frame goes through a listener that tidies the relation menu, redraws
 * the map, shows or hides the cascade layer and then fills the vertical layout with the chosen
 * menu. showMenu and hideMenu switch the overlay, run the animations and hand the screen back to
 * the mini gateway buttons. The mode the mini menu is in is found by checking whether a menu's
 * first item view is currently a child of the mini layout. getState and setState save and replay
 * the core index and a visibility code through a Bundle.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public class MenuManager {
	/**
	 * Held weakly so the manager does not keep the activity reachable; getMapActivity returns null
	 * once the activity has been collected.
	 */
	private final WeakReference<MapActivity> mWeakMapActivity;
	private final MenuFrame mMenuFrame;
	private final GatewayMenu mGatewayMenu;
	private final CoreMenu mCoreMenu;
	private final EditMenu mEditMenu;
	private final NodeMenu mNodeMenu;
	private final TextMenu mTextMenu;
	private final ToolsMenu mToolsMenu;
	private final UriMenu mUriMenu;
	private final ZoomMenu mZoomMenu;
	private final CopyMenu mCopyMenu;
	private final CascadeMenu mCascadeMenu;
	private final StylesMenu mStylesMenu;

	private final RelationMenu mRelationMenu;
	private final MiniNodeMenu mMiniNodeMenu;
	private final GestureMenu mGestureMenu;
	private final StyleUtilMenu mStyleUtilMenu;
	
	/**
	 * Optional; while null, showMenu and hideMenu skip the callbacks.
	 */
	private OnMenuListener mMenuListener = null;
	
	/**
	 * Created during field initialisation, before the constructor body runs, so every sub-menu
	 * built there can already call it; but methods that read menu fields only work once those
	 * fields are assigned.
	 */
	private final MenuBridge mMenuBridge = new MenuBridge() {
		
		@Override
		public void setVerticalMenu(List<? extends View> items) {
			// Gives each vertical item a bottom gap of dpiScale(16), a right margin of dpiScale(4)
			// and a left margin of half that value, using integer division: a scaled value of 6
			// gives a left margin of 3.
			LinearLayout.LayoutParams verticalButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			int base = App.dpiScale(16);
			int horizontalMargin = App.dpiScale(4);
			verticalButtonParams.bottomMargin = base;
			verticalButtonParams.rightMargin = horizontalMargin;
			verticalButtonParams.leftMargin = horizontalMargin / 2;
			
			// Clearing first makes each call replace the column instead of appending to it. It
			// also detaches the reused item views, since an Android view can have only one parent.
			// An empty list simply leaves the column empty.
			mMenuFrame.getVerticalLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getVerticalLayout().addView(view, verticalButtonParams);
			}
		}

		@Override
		public void setMiniMenu(List<? extends View> items) {
			LinearLayout.LayoutParams horizontalButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// The same scaled margin goes on all four sides of each mini item.
			int margin = App.dpiScale(6);
			horizontalButtonParams.rightMargin = margin;
			horizontalButtonParams.leftMargin = margin;
			horizontalButtonParams.topMargin = margin;
			horizontalButtonParams.bottomMargin = margin;
			
			
			mMenuFrame.getMiniMenu().getLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getMiniMenu().getLayout().addView(view, horizontalButtonParams);
			}
		}

		@Override
		public void setUtilityMenu(List<? extends View> items) {
			// Cascade items take the layout's default parameters, with no margins.
			mMenuFrame.getCascadeLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getCascadeLayout().addView(view);
			}
		}		

		@Override
		public void setMiniGatewayMenu(List<? extends View> items) {
			LinearLayout.LayoutParams horizontalButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int margin = App.dpiScale(6);
			horizontalButtonParams.rightMargin = margin;
			horizontalButtonParams.leftMargin = margin;
			horizontalButtonParams.topMargin = margin;
			horizontalButtonParams.bottomMargin = margin;
			
			mMenuFrame.getMiniMenu().getGatewayLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getMiniMenu().getGatewayLayout().addView(view, horizontalButtonParams);
			}
		}

		// Places nothing; the constructor still calls it before the edit menu fills the column.
		@Override
		public void showCoreMenu(){
		}
		
		@Override
		public void showEditMenu() {
			setVerticalMenu(mEditMenu.getMenuItems());
		}

		@Override
		public void showTextMenu() {
			setVerticalMenu(mTextMenu.getMenuItems());
		}

		@Override
		public void showNodeMenu() {
			setVerticalMenu(mNodeMenu.getMenuItems());
		}
		
		@Override
		public void showZoomMenu() {
			setVerticalMenu(mZoomMenu.getMenuItems());
		}

		@Override
		public void showCopyMenu() {
			setVerticalMenu(mCopyMenu.getMenuItems());
		}
		
		@Override
		public void showMenu(){
			MenuManager.this.showMenu();
		}
		
		@Override
		public void hideMenu(){
			MenuManager.this.hideMenu();
		}

		
		@Override
		public EditMenu getEditMenu() {
			return mEditMenu;
		}


		
		@Override
		public MapActivity getMapActivity() {
			return MenuManager.this.getMapActivity();
		}

		@Override
		public void showToolsMenu() {
			setVerticalMenu(mToolsMenu.getMenuItems());
		}

		@Override
		public void readNode(MapModel mapModel, NodeModel node) {
			buildUriMenu(mapModel, node);
		}
		
		// Null once the activity is gone, so callers must handle a missing selection.
		@Override
		public NodeModel getSelectedNode(){
			return getMapActivity()!=null? getMapActivity().getSelectedNode() : null;
		}
		
		
		@Override
		public void showStyles() {
			// Puts the styles items in the top layout, whereas showStylesMenu puts them in the
			// vertical column.
			setTopMenu(mStylesMenu.getMenuItems());		
		}

		@Override
		public void showStylesMenu() {
			// Fills the column with styles and the cascade layer with style utilities, then
			// reveals the cascade.
			setVerticalMenu(mStylesMenu.getMenuItems());
			setCascadeMenu(mStyleUtilMenu.getMenuItems());
			showUtilityMenu();
		}

		@Override
		public void showCascadeMenu() {
			setCascadeMenu(mCascadeMenu.getMenuItems());			
			showUtilityMenu();			
		}


		// Animates only on the change from not visible to visible, so repeated calls do not
		// restart the fade.
		public void showUtilityMenu(){
			if (mMenuFrame.getCascadeLayout().getVisibility() != View.VISIBLE){
				Animation slideUp = AnimationUtils.loadAnimation(
						mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_in);
				mMenuFrame.getCascadeLayout().setVisibility(View.VISIBLE);
				mMenuFrame.getCascadeLayout().startAnimation(slideUp);
			}
		}

		@Override
		public void showRelationMenu() {
			setVerticalMenu(mRelationMenu.getMenuItems());
		}
		
		@Override
		public void setTopMenu(List<? extends View> items) {
			// Top items get a scaled margin of 2 on top, left and right and no bottom margin.
			LinearLayout.LayoutParams verticalButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = App.dpiScale(2);
			verticalButtonParams.topMargin = margin;
			verticalButtonParams.rightMargin = margin;
			verticalButtonParams.leftMargin = margin;

			mMenuFrame.getTopLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getTopLayout().addView(view, verticalButtonParams);
			}			
		}	
		
		public void setCascadeMenu(List<? extends View> items) {
			mMenuFrame.getCascadeLayout().removeAllViews();
			for(View view : items){
				mMenuFrame.getCascadeLayout().addView(view);
			}			
		}		

		@Override
		public boolean isRelationMode() {
			// Core index 3 is the one the core-click switch maps to the relation menu.
			return (mMenuFrame.getCoreSelected() == 3);
		}

		@Override
		public void hideMiniNodeMenu() {
			hideMinimalistLayoutMenu();
		}

		@Override
		public void showMiniNodeMenu(boolean leftSide) {
			// If the mini frame is hidden, showMinimalistMenu makes it visible and calls back into
			// this method. Because the frame is already visible by then, the inner call does not
			// recurse again, fills the layout and returns, and this outer call fills it once more.
			showMinimalistMenu(leftSide);
			List<? extends View> list = mMiniNodeMenu.getMenuItems();
			// On the left side the order is reversed, so items A, B, C are laid out as C, B, A.
			if (leftSide){
				// A reversed copy, so the menu's own item list keeps its order.
				list = new ArrayList<View>(list);
				Collections.reverse(list);
			}
			setMiniMenu(list);
			
			// Mode 1 is the left side and mode 2 the right, the same as in showMinimalistMenu; the
			// gesture menu uses mode 0.
			if (leftSide){
				mMenuFrame.getMiniMenu().setMode(1);
			}
			else{
				mMenuFrame.getMiniMenu().setMode(2);
			}
		}

		@Override
		public void showGestureMenu() {
			setMiniMenu(mGestureMenu.getMenuItems());
			// Posted to the frame's queue, so mode 0 is set after the current UI-thread work
			// finishes rather than at once.
			Runnable unlock = new Runnable(){
				@Override
				public void run() {
					mMenuFrame.getMiniMenu().setMode(0);
				}
			};	
			mMenuFrame.post(unlock);			
			// The gateway buttons are hidden so that only the gesture items show in the mini
			// frame.
			hideMiniGatewayMenu();
		}

		@Override
		public boolean isCascadeChecked() {
			return mCascadeMenu.isCascadeChecked();
		}

		@Override
		public void hideCascadeMenu() {
			// Only a visible layer fades out. It is set to GONE in onAnimationEnd so that it stays
			// drawn while the fade plays.
			if (mMenuFrame.getCascadeLayout().getVisibility() == View.VISIBLE){
				Animation fadeOut = AnimationUtils.loadAnimation(
						mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_out);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {				
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						mMenuFrame.getCascadeLayout().setVisibility(View.GONE);
					}
				});
				mMenuFrame.getCascadeLayout().startAnimation(fadeOut);
			}
		}

		@Override
		public void showTip(int resid) {
			// Uses the activity as the context for the string and the toast, and the application
			// context for the vibration.
			Context ctx = mMenuBridge.getMapActivity();
			String message = ctx.getString(resid);
			Toast.makeText(ctx, message , Toast.LENGTH_SHORT).show();
			App.quickVibrate(ctx.getApplicationContext());		
		}

		@Override
		public void refreshCoreSelection() {
			mMenuFrame.refreshCoreSelection();
			
		}

		@Override
		public void refreshUriMenu() {
			// Rebuilds the top menu only when the activity, its node controller, the map model and
			// a selected node all exist; otherwise the top layout keeps its current content.
			MapActivity mapActivity = getMapActivity();
			NodeModel node = null;
			if (mapActivity != null && mapActivity.getNodeController() != null && mapActivity.getNodeController().getMapModel()!=null){
				MapModel mapModel = mapActivity.getNodeController().getMapModel();
				if (mapModel.state.getSelectedNode()!=null){
					node = mapModel.state.getSelectedNode();
				
					if (node!=null){
						buildUriMenu(mapModel, node);
					}
				}
			}
	
		}

		@Override
		public NodeMenu getNodeMenu() {
			return mNodeMenu;
		}

		@Override
		public TextMenu getTextMenu() {
			return mTextMenu;
		}

		@Override
		public int getHorizontalHeight() {
			// A measured size is 0 until the container has gone through a measure pass.
			return mMenuFrame.getHorizontalContainer().getMeasuredHeight();
		}

		@Override
		public int getVerticalWidth() {
			return mMenuFrame.getVerticalContainer().getMeasuredWidth();
		}
	};
	
	public MenuManager(final MenuFrame menuFrame, final MapActivity mapActivity){
		// Sub-menus receive the application context, so they do not hold the activity.
		Context context = mapActivity.getApplicationContext();
		mWeakMapActivity = new WeakReference<MapActivity>(mapActivity);
		mMenuFrame = menuFrame;
		
		mGatewayMenu = new GatewayMenu(mMenuBridge, context);
		
		mCoreMenu = new CoreMenu(mMenuBridge, context);
		mEditMenu = new EditMenu(mMenuBridge, context);
		mNodeMenu = new NodeMenu(mMenuBridge, context);
		mTextMenu = new TextMenu(mMenuBridge, context);
		mToolsMenu = new ToolsMenu(mMenuBridge, context);
		

		mUriMenu = new UriMenu(mMenuBridge, context);
		mZoomMenu = new ZoomMenu(mMenuBridge, context);
		mCopyMenu = new CopyMenu(mMenuBridge, context);
		mCascadeMenu = new CascadeMenu(mMenuBridge, context);

		// These calls must come after mEditMenu is assigned above, because showEditMenu reads it
		// to fill the vertical column with the default edit items.
		mMenuBridge.showCoreMenu();
		mMenuBridge.showEditMenu();
		int defaultSelectkey = 0xfff2f2f2;
		mStylesMenu = new StylesMenu(mMenuBridge, context, defaultSelectkey);
		
		mRelationMenu = new RelationMenu(mMenuBridge, context);
		mMiniNodeMenu = new MiniNodeMenu(mMenuBridge, context);
		mGestureMenu = new GestureMenu(mMenuBridge, context);
		
		// After saving the selected style, the scroll to the bottom is posted, so it runs after
		// the current UI work rather than in the middle of it.
		StyleUtilMenu.OnSaveStyleHandler saveStyleHandler = new StyleUtilMenu.OnSaveStyleHandler(){
			@Override
			public void onSaveStyle(){
				mStylesMenu.saveSelectedStyle();
				Runnable scroll = new Runnable(){
					@Override
					public void run() {
						mMenuFrame.scrollVerticalBottom();
					}		
				};
				mMenuFrame.post(scroll);									
			}
		};			
		mStyleUtilMenu = new StyleUtilMenu(mMenuBridge, context, saveStyleHandler);
		
		// Any change to the styles rebuilds both the styles column and the style-utility cascade.
		StylesMenu.StyleChangeListener styleChangeListener = new StylesMenu.StyleChangeListener(){
			@Override
			public void onStylesChange() {
				mMenuBridge.showStylesMenu();		
			}
		};
		mStylesMenu.setOnStylesChangeListener(styleChangeListener);
		
		
		MenuFrame.OnCoreClickListener coreButtonListener = new MenuFrame.OnCoreClickListener(){
			@Override
			public void onCoreClick(int index){
				// For example, index 2 shows the cascade and puts the node menu in the column,
				// while index 3 hides the cascade and shows the relation menu. An index outside 0
				// to 6 changes only the cascade and leaves the column as it is.
				MenuBridge menuBridge = mMenuBridge;
				
				mRelationMenu.tidyUp();
				menuBridge.getMapActivity().invalidateMapView();
				
				if (cascadeAppropiate(index)){
					menuBridge.showCascadeMenu();
				}
				else{
					mMenuBridge.hideCascadeMenu();
				}
								
				switch(index){				
				case 0:
					menuBridge.showEditMenu();
					break;
				case 1:
					menuBridge.showTextMenu();
					break;
				case 2:
					menuBridge.showNodeMenu();
					break;
				case 3:
					menuBridge.showRelationMenu();
					break;
				case 4:
					menuBridge.showToolsMenu();
					break;
				case 5:
					menuBridge.showCopyMenu();
					break;
				case 6:
					menuBridge.showZoomMenu();
					
					break;
				}			
			};
		};

		// The gateway buttons are placed once, at construction.
		mMenuBridge.setMiniGatewayMenu(mGatewayMenu.getMenuItems());
		
		
		// Registered last, once every menu the listener uses has been assigned.
		mMenuFrame.setOnCoreClickListener(coreButtonListener);		
	}

	public boolean cascadeAppropiate(int index) {
		// Only indices 1 (text) and 2 (node) show the cascade layer.
		return ((index == 1) || (index == 2));
	}
	
	public void showMenu(){
		// Clears the mini gateway, and the gesture layout if it is showing, before the full menu
		// appears.
		hideMiniGatewayMenu();
		
		if(isGestureMode()){
			hideGestureMenu();
		}
		
		if (mMenuListener != null){
			mMenuListener.onShowMenu();
		}

		mMenuFrame.setVisibility(View.VISIBLE);
		mMenuFrame.setOverlayVisibility(View.VISIBLE);
		Animation slideUp = AnimationUtils.loadAnimation(
				mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
		Animation slideDown = AnimationUtils.loadAnimation(
				mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_down);
		Animation fadeIn = AnimationUtils.loadAnimation(
				mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_in_slow);
		
		mMenuFrame.getHorizontalContainer().startAnimation(slideUp);
		mMenuFrame.getVerticalContainer().startAnimation(slideDown);
		
		// The cascade layer is faded in only if it was already visible; it is never made visible
		// here.
		if (mMenuFrame.getCascadeLayout().getVisibility() == View.VISIBLE){
			mMenuFrame.getCascadeLayout().startAnimation(fadeIn);
		}
			
		// On screens with a density of 1 or less, the mini layout is hidden while the full menu is
		// open.
		if (App.getDensity(getMapActivity().getApplicationContext()) <= 1){
			hideMinimalistLayoutMenu();
		}
	}

	public void hideMenu(){		
		mRelationMenu.tidyUp();		
		
		// The mini layout is kept on screen when App.quickToolbar is set.
		if (!App.quickToolbar){
			hideMinimalistLayoutMenu();
		}
		// Hides only the overlay. Whether showGatewayMenu then shows the gateway depends on
		// isShowing, which reads the horizontal container's visibility.
		mMenuFrame.setOverlayVisibility(View.GONE);
		
		
		if (mMenuListener!=null){
			mMenuListener.onHideMenu();
		}
		showGatewayMenu(App.lefty);		
	}
	
	public void toggleMenu(){
		if (isShowing()){
			hideMenu();
		}
		else{
			showMenu();
		}	
	}

	public boolean isShowing() {
		// Judged by the horizontal container's visibility, not by the frame's.
		return mMenuFrame.getHorizontalContainer().getVisibility() == View.VISIBLE;
	}
	
	public boolean isGestureMode(){
		if (!isMiniShowing()){
			return false;
		}

		if (!isMiniLayoutShowing()){
			return false;
		}

		// Detects gesture mode by membership: the first gesture item must be a child of the mini
		// layout. get(0) throws if the gesture menu supplies an empty list.
		View gestureView = mGestureMenu.getMenuItems().get(0);
		
		return (mMenuFrame.getMiniMenu().getLayout().indexOfChild(gestureView) >= 0);
	}
	
	public boolean isStyleMode(){
		if (!isShowing()){
			return false;
		}		
		// Style mode holds only while the full menu shows and the first styles item is in the
		// vertical column.
		View styleView = mStylesMenu.getMenuItems().get(0);
		return (mMenuFrame.getVerticalLayout().indexOfChild(styleView) >= 0);
	}	
	
	public boolean isMiniShowing(){
		return mMenuFrame.getMiniMenu().getVisibility() == View.VISIBLE;
	}

	public boolean isMiniLayoutShowing(){
		return mMenuFrame.getMiniMenu().getLayout().getVisibility() == View.VISIBLE;
	}

	public boolean isMiniNodeShowing(){
		if (!isMiniShowing()){
			return false;
		}
		
		if (!isMiniLayoutShowing()){
			return false;
		}
		
		// Same membership test as isGestureMode, using the first mini-node item.
		View nodeView = mMiniNodeMenu.getMenuItems().get(0);
		return (mMenuFrame.getMiniMenu().getLayout().indexOfChild(nodeView) >= 0);
	}

	public MenuBridge getMenuBridge() {
		return mMenuBridge;
	}
	
	public void setMenuListener(OnMenuListener listener){
		mMenuListener = listener;
	}
	
	public interface OnMenuListener {
		public void onHideMenu();
		public void onShowMenu();
	}

	private MapActivity getMapActivity(){
		return mWeakMapActivity == null? null : mWeakMapActivity.get();
	}
	
	private void buildUriMenu(final MapModel mapModel, final NodeModel node){
		// The URI menu reads the node first, and its items then replace the top layout.
		mUriMenu.readNode(mapModel, node);
		mMenuBridge.setTopMenu(mUriMenu.getMenuItems());
	}
		
	
	
	/* MINIMALIST AND TOUCH GESTURE */
	
	public void showMinimalistMenu(boolean leftSide){
		// The slide-up and the node items are applied only when the mini frame first becomes
		// visible; the side mode is set on every call.
		if (!isMiniShowing()){
			mMenuFrame.getMiniMenu().setVisibility(View.VISIBLE);
			Animation slideUp = AnimationUtils.loadAnimation(
					mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
			mMenuFrame.getMiniMenu().startAnimation(slideUp);
			mMenuBridge.showMiniNodeMenu(leftSide);
		}

		if (!isMiniLayoutShowing()){
			mMenuFrame.getMiniMenu().getLayout().setVisibility(View.VISIBLE);
		}
		
		if (leftSide){
			mMenuFrame.getMiniMenu().setMode(1);
		}
		else{
			mMenuFrame.getMiniMenu().setMode(2);
		}		
	}

	public void showGatewayMenu(boolean leftSide){
		
		// Does nothing while the full menu shows or the mini frame is in gesture mode.
		if (isShowing()){
		}
		else if (isGestureMode()){
			
		}
		else{
			// With App.menuGateway off, a visible gateway is hidden. With it on, the mini frame
			// slides up if needed and the gateway is shown.
			if (!App.menuGateway){
				if (mMenuFrame.getMiniMenu().getGatewayLayout().getVisibility() == View.VISIBLE){
					hideMiniGatewayMenu();
				}
			}
			else{
				if (!isMiniShowing()){			
					mMenuFrame.getMiniMenu().setVisibility(View.VISIBLE);
					Animation slideUp = AnimationUtils.loadAnimation(
							mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
					mMenuFrame.getMiniMenu().startAnimation(slideUp);
				}
				mMenuFrame.getMiniMenu().getGatewayLayout().setVisibility(View.VISIBLE);
			}
		}
		
	}

	
	public void hideMinimalistLayoutMenu() {
		mMenuFrame.getMiniMenu().getLayout().setVisibility(View.GONE);
		// The later call wins, so the layout ends up INVISIBLE, keeping its space in the layout
		// rather than collapsing as GONE would.
		mMenuFrame.getMiniMenu().getLayout().setVisibility(View.INVISIBLE);
	}
	
	public void hideGestureMenu(){
		hideMinimalistLayoutMenu();
	}

	public Bundle getState() {
		Bundle bundle = new Bundle();
		
		int coreIndex = mMenuFrame.getCoreSelected();
		bundle.putInt("core_index", coreIndex);
		
		// Code 0 means nothing shown, 1 the full menu and 2 the mini frame; when both are visible,
		// the full menu's 1 is stored.
		int visibleState = 0;
		if (isShowing()){
			visibleState = 1;
		}
		else if (isMiniShowing()){
			visibleState = 2;
		}
		bundle.putInt("visible_state", visibleState);
		
		
		return bundle;
	}

	public void setState(Bundle bundle) {
		// Restores the core index first, then replays the visibility. A missing key is skipped and
		// an unknown code does nothing; the mini frame is restored on the App.lefty side.
		if (bundle != null){
			if (bundle.containsKey("core_index")){
				int coreIndex = bundle.getInt("core_index");
				mMenuFrame.setCoreSelected(coreIndex);
			}
			
			if (bundle.containsKey("visible_state")){
				int state = bundle.getInt("visible_state");
				switch (state){
				case 1:{
					showMenu();
					break;
				}
				case 2:{
					showMinimalistMenu(App.lefty);
					break;
				}
				default:{
					//noop
					break;
				}
				}
			}
		}
	}

	public void hideMiniGatewayMenu() {
		// Hides only the gateway row; the mini frame itself stays visible.
		mMenuFrame.getMiniMenu().getGatewayLayout().setVisibility(View.GONE);
	}

	public void setCoreSelection(int index) {
		mMenuFrame.setCoreSelected(index);		
	}
}
