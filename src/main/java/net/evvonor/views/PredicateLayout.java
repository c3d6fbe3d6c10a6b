/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule: a child starts a
 * new row when it would cross the right padding edge, unless it is the first child in its row.
 * onMeasure measures each child and sizes the layout to the widest row and the sum of the row
 * heights. onLayout then places the children at their measured sizes, so the two passes must stay
 * in step.
 */
package net.evvonor.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 */
public class PredicateLayout extends ViewGroup {

	public PredicateLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int right = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		// With a bounded width, a child may be at most the inner width. With UNSPECIFIED, children
		// choose their own width and no row wraps while measuring.
		int childWidthSpec = bounded
				? MeasureSpec.makeMeasureSpec(Math.max(0, right - getPaddingLeft()), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Heights are left unconstrained because the layout grows downward row by row.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int maxX = x;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(childWidthSpec, 0, lp.width), getChildMeasureSpec(childHeightSpec, 0, lp.height));
			int w = child.getMeasuredWidth();
			// The x > paddingLeft test puts a child wider than the row on a row of its own instead
			// of wrapping it again. For example, with an inner width of 100 and two children of
			// 60, the second child starts a new row at the left padding.
			if (bounded && x + w > right && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			x += w;
			maxX = Math.max(maxX, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// resolveSize caps the wanted size under AT_MOST and takes the given size under EXACTLY.
		setMeasuredDimension(resolveSize(maxX + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Here the right edge comes from the real bounds, so rows wrap even when measuring was
			// unbounded.
			if (x + w > right && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
