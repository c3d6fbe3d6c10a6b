/*
 * Builds a menu overlay as a RelativeLayout with several areas: an ad strip at the top, a bottom
 * bar holding a Gallery of icons, a scrolling column on the left above that bar, and top, cascade
 * and mini-menu areas to the right of the column. Children are placed by RelativeLayout rules that
 * refer to numeric ids, so each id is set before the rule that names it and before the views are
 * added. The Gallery shows grayscale icons from ImageAdapter. Its selection listener shows the
 * chosen item's colored resource, puts back the previous item's grayscale bitmap and reports the
 * position through OnCoreClickListener.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.HashMap;

import net.evvonor.App;
import net.evvonor.license.R;

public class MenuFrame extends RelativeLayout {
	private final ImageView mHorizontalTriangle;
	private final Gallery mHorizontalLayout;
	private final LinearLayout mVerticalLayout;
	private final LinearLayout mVerticalShadow;
	private final LinearLayout mHorizontalShadow;
	private final LinearLayout mTopShadow;
	private final LinearLayout mTopLayout;
	private final LinearLayout mCascadeLayout;
	private final RelativeLayout mVerticalContainer;
	private final LinearLayout mHorizontalContainer;
	private final LinearLayout mTopContainer;
	private final LinearLayout mCascadeContainer;
	private final RelativeLayout mAdContainer;
	private final HorizontalScrollView mTopScroll;
	private final ScrollView mVerticalScroll;
	
	/**
	 * The Gallery item now showing its colored icon, and the grayscale bitmap it showed before, so
	 * the next selection can restore it; both stay null until the first selection.
	 */
	private ImageView mLastImageView = null;
	private Bitmap mLastImage = null;
	private ImageAdapter mImageAdapter = null;

	/**
	 * Kept as a field so adaptForAdview can add a rule to the same params object the vertical
	 * container was added with.
	 */
	private RelativeLayout.LayoutParams verticalParams;

	/**
	 * Receives a Gallery position, which is an index into ImageAdapter.mImageIds, when the
	 * selection changes or refreshCoreSelection is called.
	 */
	public static interface OnCoreClickListener {
		public void onCoreClick(int position);
	}
	
	private OnCoreClickListener mCoreClickListener = null;

	/**
	 * Static, so it is shared by every instance; the constructor sets it to 32 raw pixels on ldpi,
	 * and that value then sizes each Gallery item and the Gallery's offset.
	 */
	private static int GALLERY_BUTTON_SIZE = App.dpiScale(48);
	private static int GALLERY_PADDING = App.dpiScale(3);

	public MenuFrame(Context context) {
		super(context);

		if (App.isLdpi()) {
			GALLERY_BUTTON_SIZE = 32;
		}

		// Must come first, because mDisplayWidth is read further down to size and place the
		// Gallery.
		getScreenDimensions(context);
		this.mAdContainer = new RelativeLayout(context);
		mAdContainer.setId(4);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with no rules, the ad strip spans the top
		// edge.
		final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(-1, -2);
		this.mHorizontalTriangle = new ImageView(context);
		this.mHorizontalTriangle.setImageResource(R.drawable.menu_decoration_triangle);
		this.mVerticalLayout = new LinearLayout(context);
		this.mHorizontalLayout = new Gallery(context);
		this.mTopLayout = new LinearLayout(context);
		// With callbacks off during a fling, the selection listener fires only once the Gallery
		// settles, not for every item it passes.
		mHorizontalLayout.setCallbackDuringFling(false);
		mHorizontalLayout.setHorizontalFadingEdgeEnabled(false);
		mHorizontalLayout.setLongClickable(false);
		mHorizontalLayout.setAnimationDuration(200);
		this.mVerticalContainer = new RelativeLayout(context);
		this.mHorizontalContainer = new LinearLayout(context);
		this.mTopContainer = new LinearLayout(context);
		this.mVerticalShadow = new LinearLayout(context);
		mVerticalShadow.setMinimumWidth(2);
		mVerticalShadow.setBackgroundColor(0xffcfcfcf);
		this.mHorizontalShadow = new LinearLayout(context);
		mHorizontalShadow.setMinimumHeight(2);
		mHorizontalShadow.setBackgroundColor(0xffcccccc);
		this.mTopShadow = new LinearLayout(context);
		mTopShadow.setMinimumHeight(2);
		mTopShadow.setBackgroundColor(0x33777777);
		mVerticalLayout.setOrientation(LinearLayout.VERTICAL);
		this.mCascadeContainer = new LinearLayout(context);
		mCascadeContainer.setId(5);
		this.mCascadeLayout = new LinearLayout(context);
		this.mTopScroll = new HorizontalScrollView(context);
		this.mVerticalScroll = new ScrollView(context);
		verticalParams = new RelativeLayout.LayoutParams(-2, -1);
		RelativeLayout.LayoutParams horizontalParams = new RelativeLayout.LayoutParams(-1, -2);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(-1, -2);
		// addRule takes RelativeLayout verb numbers: 12 ALIGN_PARENT_BOTTOM (-1 meaning true), 1
		// RIGHT_OF, 2 ABOVE, 3 BELOW, 14 CENTER_HORIZONTAL, 15 CENTER_VERTICAL.
		horizontalParams.addRule(12, -1);
		mHorizontalContainer.setId(1);
		mVerticalContainer.setId(2);
		// The column fills the height down to the top of the bottom bar, and the top area sits
		// right of the column and below the ads.
		verticalParams.addRule(2, mHorizontalContainer.getId());
		topParams.addRule(1, mVerticalContainer.getId());
		topParams.addRule(3, mAdContainer.getId());

		int sides = App.dpiScale(2);
		this.mVerticalLayout.setPadding(sides, sides, sides, sides);
		this.mHorizontalLayout.setPadding(sides, sides, sides, sides);
		this.mVerticalScroll.addView(mVerticalLayout, new RelativeLayout.LayoutParams(-2, -2));
		this.mVerticalContainer.setGravity(Gravity.CENTER);
		// Id 3 lets the shadow strip inside the vertical container be placed RIGHT_OF the scroll
		// view.
		this.mVerticalScroll.setId(3);
		final RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(-2, -1);
		shadowParams.addRule(1, mVerticalScroll.getId());
		final RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(-2, -2);
		scrollParams.addRule(15);
		final RelativeLayout.LayoutParams triangleParams = new RelativeLayout.LayoutParams(-2, -2);
		triangleParams.addRule(12);
		triangleParams.addRule(14);
		this.mVerticalContainer.addView(mVerticalScroll, scrollParams);
		this.mVerticalContainer.addView(mVerticalShadow, shadowParams);
		this.mVerticalContainer.addView(mHorizontalTriangle, triangleParams);
		this.mHorizontalContainer.setOrientation(LinearLayout.VERTICAL);
		this.mHorizontalContainer.addView(mHorizontalShadow, horizontalParams);
		this.mTopScroll.addView(mTopLayout, new RelativeLayout.LayoutParams(-2, -2));
		this.mTopContainer.setOrientation(LinearLayout.VERTICAL);
		this.mTopContainer.addView(mTopScroll, horizontalParams);
		this.mTopContainer.addView(mTopShadow, horizontalParams);
		this.mTopContainer.setId(6);
		final RelativeLayout.LayoutParams cascadeParams = new RelativeLayout.LayoutParams(-2, -2);
		cascadeParams.addRule(1, mVerticalContainer.getId());
		cascadeParams.addRule(2, mHorizontalContainer.getId());
		final AbsoluteLayout abs = new AbsoluteLayout(context);
		mHorizontalContainer.addView(abs, horizontalParams);
		// The Gallery is twice the display width and shifted left, so its midpoint, where it
		// centers the selected item, lands near the left edge. Example: width 480, button 48,
		// padding 3 gives width 915 and x -429, so the midpoint falls at 28.5.
		final AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(mDisplayWidth * 2 - GALLERY_BUTTON_SIZE + GALLERY_PADDING, -2, 0, 0);
		int offset = GALLERY_BUTTON_SIZE + GALLERY_PADDING - mDisplayWidth;
		absParams.x = offset;
		abs.addView(mHorizontalLayout, absParams);
		// Created here because the field is final; it is added to the frame below, hidden.
		this.mMiniMenuFrame = new MiniMenuFrame(context);
		mCascadeContainer.addView(mCascadeLayout);

		// Only when App reports no support for fixed linear layouts, each of these layouts gets an
		// empty wrap_content ScrollView child.
		if (!App.supportsFixedLinearLayouts()) {
			final RelativeLayout.LayoutParams fix = new RelativeLayout.LayoutParams(-2, -2);
			this.mVerticalLayout.addView(new ScrollView(context), fix);
			this.mAdContainer.addView(new ScrollView(context), fix);
			this.mTopLayout.addView(new ScrollView(context), fix);
			this.mCascadeLayout.addView(new ScrollView(context), fix);
			this.mTopShadow.addView(new ScrollView(context), fix);
			this.mVerticalShadow.addView(new ScrollView(context), fix);
			this.mHorizontalShadow.addView(new ScrollView(context), fix);
		}
		
		// The views that carry rules are added after every id they refer to has been set.
		this.addView(mAdContainer, adParams);
		this.addView(mHorizontalContainer, horizontalParams);
		this.addView(mVerticalContainer, verticalParams);
		this.addView(mTopContainer, topParams);
		this.addView(mCascadeContainer, cascadeParams);
		// It sits above the bottom bar and right of the cascade area; alignWithParent makes
		// RelativeLayout use the parent's edge when an anchor is GONE.
		final RelativeLayout.LayoutParams miniParams = new RelativeLayout.LayoutParams(-1, -2);
		miniParams.addRule(2, mHorizontalContainer.getId());
		miniParams.addRule(1, mCascadeContainer.getId());
		miniParams.alignWithParent = true;
		this.addView(mMiniMenuFrame, miniParams);
		mMiniMenuFrame.setVisibility(GONE);
		
		this.mTopContainer.setBackgroundResource(R.drawable.menu_frame_background_top);
		abs.setBackgroundResource(R.drawable.menu_frame_background_horizontal);
		this.mVerticalContainer.setBackgroundResource(R.drawable.menu_frame_background);
		this.mImageAdapter = new ImageAdapter(context);

		this.mHorizontalLayout.setAdapter(mImageAdapter);
		// Spacing is in raw pixels, unlike the dp-scaled sizes.
		this.mHorizontalLayout.setSpacing(20);
		this.mHorizontalLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Puts back the grayscale bitmap of the item that was selected before.
				if (mLastImageView != null && mLastImage != null) {
					mLastImageView.setImageBitmap(mLastImage);
				}
				mLastImageView = (ImageView) view;
				// Captured before setImageResource replaces it. The cast holds because getView
				// always sets a bitmap, so the drawable is a BitmapDrawable.
				mLastImage = ((BitmapDrawable) mLastImageView.getDrawable()).getBitmap();
				mLastImageView.setImageResource(mImageAdapter.mImageIds[position]);
				if (mCoreClickListener != null) {
					mCoreClickListener.onCoreClick(position);
				}
			}

			// Restores the grayscale icon but leaves mLastImageView set, so a later selection
			// restores it again without harm.
			public void onNothingSelected(AdapterView<?> parent) {
				if (mLastImageView != null && mLastImage != null) {
					mLastImageView.setImageBitmap(mLastImage);
				}
			}
		});

	}

	public void setOnCoreClickListener(OnCoreClickListener listener) {
		this.mCoreClickListener = listener;
	}

	public Gallery getHorizontalLayout() {
		return mHorizontalLayout;
	}

	public LinearLayout getVerticalLayout() {
		return mVerticalLayout;
	}

	public LinearLayout getCascadeLayout() {
		return mCascadeLayout;
	}

	public LinearLayout getCascadeContainer() {
		return mCascadeContainer;
	}

	public LinearLayout getTopLayout() {
		return mTopLayout;
	}

	public View getVerticalContainer() {
		return mVerticalContainer;
	}

	public View getHorizontalContainer() {
		return mHorizontalContainer;
	}

	public MiniMenuFrame getMiniMenu() {
		return mMiniMenuFrame;
	}

	private int mDisplayWidth;
	private int mDisplayHeight;

	private final MiniMenuFrame mMiniMenuFrame;

	private void getScreenDimensions(Context context) {
		final WindowManager mWm = (WindowManager) context.getSystemService("window");
		final Display localDisplay = mWm.getDefaultDisplay();
		mDisplayWidth = localDisplay.getWidth();
		mDisplayHeight = localDisplay.getHeight();
	}

	/**
	 * Returns the Gallery's selected position, or AdapterView.INVALID_POSITION (-1) when nothing
	 * is selected.
	 */
	public int getCoreSelected() {
		return mHorizontalLayout.getSelectedItemPosition();
	}

	/**
	 * Applies to the four menu containers only; the ad strip and the mini menu keep their own
	 * visibility.
	 */
	public void setOverlayVisibility(int state) {
		mHorizontalContainer.setVisibility(state);
		mVerticalContainer.setVisibility(state);
		mTopContainer.setVisibility(state);
		mCascadeContainer.setVisibility(state);
	}

	/**
	 * Goes through the Gallery, so the selection listener above runs for the new position.
	 */
	public void setCoreSelected(int position) {
		mHorizontalLayout.setSelection(position);
	}

	public RelativeLayout getAdContainer() {
		return mAdContainer;
	}

	/**
	 * Example at scale 1: a 320 px display leaves 272, which is below 352, so the column is moved
	 * under the ads; 480 leaves 432 and nothing changes.
	 */
	public void adaptForAdview() {
		if (mDisplayWidth - App.dpiScale(48) < App.dpiScale(352)) {
			// adapt the vertical layout to stack under the ads
			this.verticalParams.addRule(3, mAdContainer.getId());

			// need to force redo the layout stuff
			this.forceLayout();
		}
	}

	/**
	 * Uses the content's measured height as y to reach the lowest scroll position; before the
	 * first measure that height is 0, so the view stays at the top.
	 */
	public void scrollVerticalBottom() {
		this.mVerticalScroll.scrollTo(0, mVerticalLayout.getMeasuredHeight());
	}

	/**
	 * Re-sends the current position to the listener; does nothing if no listener is set.
	 */
	public void refreshCoreSelection() {
		if (this.mCoreClickListener != null) {
			this.mCoreClickListener.onCoreClick(this.getCoreSelected());
		}
	}

	/**
	 * Supplies one fixed-size grayscale ImageView per entry of mImageIds to the Gallery.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		/**
		 * Keyed by drawable resource id, so each icon is converted to grayscale at most once per
		 * adapter.
		 */
		HashMap<Integer, Bitmap> mGrayscaleCache = null;

		/**
		 * The order of this array sets the positions that the Gallery and onCoreClick report.
		 */
		public Integer[] mImageIds = { R.drawable.menu_core_edit, R.drawable.menu_core_text, R.drawable.menu_core_node, R.drawable.menu_core_relations,
				R.drawable.menu_core_tools, R.drawable.menu_core_copy, R.drawable.menu_core_zoom };

		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the resource id at index 0 of the Gallery1 styleable, 0 if it is unset; the
			// TypedArray is recycled right after.
			TypedArray attr = c.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
			mGrayscaleCache = new HashMap<Integer, Bitmap>();
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new ImageView is built on every call and convertView is not reused; only the grayscale
		 * bitmap comes from the cache.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			if (mGrayscaleCache.containsKey(mImageIds[position])) {
				i.setImageBitmap(mGrayscaleCache.get(mImageIds[position]));
			} else {
				Bitmap bm = App.getAsGrayScale(mImageIds[position], mContext);
				mGrayscaleCache.put(mImageIds[position], bm);
				i.setImageBitmap(bm);
			}

			i.setScaleType(ImageView.ScaleType.FIT_XY);
			Gallery.LayoutParams p = new Gallery.LayoutParams(GALLERY_BUTTON_SIZE, GALLERY_BUTTON_SIZE);
			i.setLayoutParams(p);

			return i;
		}
	}

}
