/*
 * A touch overlay that draws a rounded, resizable pad with a grab box in its top-right corner, a
 * command line near the top and a help line near the bottom. Every touch goes through onTouchEvent
 * to a GestureDetector whose callbacks do three jobs: a drag that starts on the grab box resizes
 * the pad, taps toggle it between NORMAL and MINIMIZED, and taps on the texts dispatch actions.
 * Size changes only request minimum dimensions and a layout; onSizeChanged then recomputes the pad
 * rect, grabber and text positions, and saves the size to App.gestureSizePortrait for the next
 * instance. unsureCommand and setLastAction decide what a tap on the command text sends to the
 * weakly held IUnsureActionHandler, so setGestureHandler must be called before such a tap.
 */
package net.evvonor.gestures;

import android.app.Dialog;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import net.evvonor.App;
import net.evvonor.activities.GestureHelpActivity;
import net.evvonor.activities.MapActivity;
import net.evvonor.license.R;

public class GestureSpace extends GestureOverlayView implements
		GestureDetector.OnGestureListener {
	/**
	 * MINIMIZED lowers the size floor to MINIMUM_SIZE and hides both text lines; NORMAL keeps the
	 * MINIMUM_COMFORTABLE_SIZE floor.
	 */
	public enum GestureState {
		MINIMIZED, NORMAL,
	}

	/**
	 * Side of the square grab box, which is also added as a margin in the drag-resize arithmetic.
	 */
	private static final int GRAB_HEIGHT = App.dpiScale(40);

	// Important text sizes
	private static final int COMMAND_TEXT_SIZE = App.dpiScale(20);
	private static final int HELP_TEXT_SIZE = App.dpiScale(16);

	// Important coordinates
	private GestureState state = GestureState.NORMAL;

	private int viewWidth;
	private int viewHeight;

	// Hit boxes for fidget fingers
	private final int FAT_FINGER_RADIUS = App.dpiScale(32);
	private final int MINIMUM_SIZE = App.dpiScale(48);
	/**
	 * 2.5 times MINIMUM_SIZE, truncated; for example, if MINIMUM_SIZE were 48 px, this would be
	 * 120 px.
	 */
	private final int MINIMUM_COMFORTABLE_SIZE = new Float(new Float(
			MINIMUM_SIZE).floatValue() * 2.5).intValue();

	// Tracking and who's doing it
	private WeakReference<MapActivity> mapActivityRef;
	private int trackingHeight;

	// Touch handlers.
	private GestureDetector gestureDetector;
	private Paint mPaint;
	private Paint hPaint;
	private Paint grabPaint;

	/**
	 * True from a down on the grab box until the next ACTION_UP; while it is set, gesture
	 * interception and stroke drawing are off and scrolls resize the pad.
	 */
	private boolean isResizing;

	// Drawables
	private ShapeDrawable gestureOuterShape;
	private ShapeDrawable gestureInnerShape;
	private ShapeDrawable gestureResizeShape;

	private Paint gestureOuterPaint;
	private Paint gestureInnerPaint;

	// Resize controls and positions;
	private Rect grabRect;
	private Rect gestureResizeDisplayRect;
	private Rect gestureRect;
	/**
	 * Pad rect saved on minimizing and restored on returning to NORMAL; its left and top stay 0.
	 */
	private Rect gestureNormalRect;

	private String showText;
	private Rect showTextBounds;
	private String helpText;
	private Rect helpTextBounds;
	private WeakReference<IUnsureActionHandler> gestureHandler;

	// Last Action
	private String lastAction;
	// Unsure Action
	private String unsureAction;

	public GestureSpace(Context context, AttributeSet attrs,
			MapActivity mapActivity) {
		super(context, attrs);

		this.setEventsInterceptionEnabled(true);

		// Controls
		int width;
		int height;

		// Starts from the last saved pad size; the shadow border is added back because
		// onSizeChanged subtracts it before saving.
		width = App.gestureSizePortrait.width() + App.SHADOW_BORDER;
		height = App.gestureSizePortrait.height() + App.SHADOW_BORDER;

		// A missing or tiny saved size, such as an empty rect of width 0, falls back to four times
		// MINIMUM_SIZE.
		if (width < MINIMUM_SIZE) {
			width = MINIMUM_SIZE * 4;
		}
		if (height < MINIMUM_SIZE) {
			height = MINIMUM_SIZE * 4;
		}

		setSize(width, height);
		this.setGestureStrokeAngleThreshold(360.0f);

		gestureDetector = new GestureDetector(this);

		mPaint = new Paint();
		mPaint.setFakeBoldText(true);
		mPaint.setShadowLayer(2, 2, 2, 0x55777777);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(COMMAND_TEXT_SIZE);

		hPaint = new Paint();
		hPaint.setFakeBoldText(true);
		hPaint.setShadowLayer(2, 2, 2, 0x55777777);
		hPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		hPaint.setTextSize(HELP_TEXT_SIZE);
		hPaint.setColor(0xbbffffff);

		// Grabber init
		grabPaint = new Paint();
		grabPaint.setColor(0x773333ff);
		grabPaint.setStrokeWidth(2);
		grabPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		grabPaint.setShadowLayer(2, 2, 2, 0x55777777);

		trackingHeight = 0;
		isResizing = false;
		mapActivityRef = new WeakReference<MapActivity>(mapActivity);

		// Gesture dimensions
		grabRect = new Rect(0, 0, GRAB_HEIGHT, GRAB_HEIGHT);
		// The resize dot is a third the size of the grab box; onSizeChanged moves it inside the
		// box.
		gestureResizeDisplayRect = new Rect(0, 0, GRAB_HEIGHT / 3,
				GRAB_HEIGHT / 3);

		gestureRect = new Rect();
		gestureNormalRect = new Rect();
		gestureNormalRect.right = width;
		gestureNormalRect.bottom = height;

		// Gesture buttons
		gestureOuterPaint = new Paint();
		gestureOuterPaint.setStyle(Paint.Style.FILL);
		gestureOuterPaint.setShadowLayer(2, 2, 2, 0x55777777);
		gestureOuterPaint.setColor(0x773333ff);
		gestureOuterPaint.setStrokeWidth(2);
		gestureOuterPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		gestureInnerPaint = new Paint();
		gestureInnerPaint.setStyle(Paint.Style.FILL);
		gestureInnerPaint.setColor(0x110000ff);

		// Make a 'button' shape.
		int buttonCurve = App.dpiScale(24);
		int buttonCurveOffset = App.dpiScale(4);
		int buttonCurveRadius = App.dpiScale(18);

		float[] buttonOuterRadii = new float[] { buttonCurve, buttonCurve,
				buttonCurve, buttonCurve, buttonCurve, buttonCurve,
				buttonCurve, buttonCurve, };
		float[] buttonInnerRadii = new float[] { buttonCurveRadius,
				buttonCurveRadius, buttonCurveRadius, buttonCurveRadius,
				buttonCurveRadius, buttonCurveRadius, buttonCurveRadius,
				buttonCurveRadius, };
		// Insetting by buttonCurveOffset on every side makes the outer shape a ring of that width,
		// while the inner shape fills the whole rect.
		RectF buttonOuterRadiusInset = new RectF(buttonCurveOffset,
				buttonCurveOffset, buttonCurveOffset, buttonCurveOffset);

		gestureOuterShape = new ShapeDrawable(new RoundRectShape(
				buttonOuterRadii, buttonOuterRadiusInset, buttonInnerRadii));
		gestureOuterShape.getPaint().set(gestureOuterPaint);
		gestureInnerShape = new ShapeDrawable(new RoundRectShape(
				buttonOuterRadii, null, null));
		gestureInnerShape.getPaint().set(gestureInnerPaint);
		gestureResizeShape = new ShapeDrawable(new OvalShape());
		gestureResizeShape.setBounds(gestureResizeDisplayRect);
		gestureResizeShape.getPaint().set(gestureOuterPaint);

		showText = new String();
		showTextBounds = new Rect();
		helpText = context.getResources().getString(R.string.map_menu_help);
		helpTextBounds = new Rect();

		// Starts with empty white text and no pending or last action, so a tap on the command text
		// does nothing until one is set.
		this.showText("");
		clearUnsure();
		clearLast();
	}

	/**
	 * Clamps the request to the floor for the current state, so callers must change state first;
	 * the actual size arrives later through onSizeChanged.
	 */
	public void setSize(int width, int height) {
		// If we're in normal mode, we must have the minimum comfortable size.
		// All other dimension setting must auto-enforce.
		int enforcedSize = MINIMUM_COMFORTABLE_SIZE;

		// enforce minimum as different.
		if (state == GestureState.MINIMIZED) {
			enforcedSize = MINIMUM_SIZE;
		}

		if (width < enforcedSize) {
			width = enforcedSize;
		}
		if (height < enforcedSize) {
			height = enforcedSize;
		}

		this.setMinimumWidth(width);
		this.setMinimumHeight(height);

		this.requestLayout();
	}

	/**
	 * Does nothing if the state is unchanged. Minimizing saves the current rect and requests 0x0,
	 * which clamps to MINIMUM_SIZE; restoring re-requests the saved width and height.
	 */
	public void setState(GestureState state) {
		if (this.state == state) {
			return;
		}
		this.state = state;
		switch (this.state) {
		case MINIMIZED:
			// Store the current location and size first
			gestureNormalRect.set(gestureRect);
			setSize(0, 0);
			break;
		case NORMAL:
			gestureRect.set(gestureNormalRect);
			setSize(gestureRect.width(), gestureRect.height());
			break;
		}
	}

	private MapActivity getMapActivity() {

		return mapActivityRef == null ? null : mapActivityRef.get();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the fill first, then the ring, then the resize dot; the texts are drawn only in
		// NORMAL.
		gestureInnerShape.draw(canvas);
		gestureOuterShape.draw(canvas);
		gestureResizeShape.draw(canvas);
		// Do this instead of hide.
		if (state == GestureState.NORMAL) {
			// The bounds' top holds the baseline y that measureText computed, not the top of the
			// glyphs.
			canvas.drawText(this.showText, showTextBounds.left,
					showTextBounds.top, mPaint);
			canvas.drawText(this.helpText, helpTextBounds.left,
					helpTextBounds.top, hPaint);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		int xPos = Math.round(e.getX());
		int yPos = Math.round(e.getY());

		// Turns interception and stroke display off so the resize drag is neither drawn nor
		// claimed as a gesture.
		if (grabRect.contains(xPos, yPos)) {
			isResizing = true;
			this.setEventsInterceptionEnabled(false);
			this.setGestureVisible(false);
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean consumeEvent = false;

		MapActivity mapActivity = getMapActivity();

		if (mapActivity == null) {
			return consumeEvent;
		}

		if (isResizing) {
			// Sets the field directly rather than calling setState, so the saved rect is not
			// restored and setSize uses the comfortable floor.
			state = GestureState.NORMAL;
			// The width keeps the pad symmetric about the map's horizontal centre; for example, a
			// map 800 wide with the finger at rawX 650 gives |650-400|*2 = 300 plus GRAB_HEIGHT.
			// The height runs from the finger to the map's bottom: a map 1000 high with rawY 600
			// gives 400 plus GRAB_HEIGHT.
			int newWidth = Math.round(Math.abs((e2.getRawX() - mapActivity
					.getMapViewWidth() / 2))) * 2 + GRAB_HEIGHT;
			int newHeight = mapActivity.getMapViewHeight()
					- Math.round(e2.getRawY()) + GRAB_HEIGHT;

			setSize(newWidth, newHeight);

			try {
				Thread.sleep(12);
			} catch (InterruptedException ex) {
			}

			consumeEvent = true;
		}
		return consumeEvent;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	public void finalizeMapActivity() {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean consumeEvent = true;
		// A tap while minimized always restores the pad, whatever was hit.
		if (state == GestureState.MINIMIZED) {
			setState(GestureState.NORMAL);
		} else {
			// Check to see if we hit either interactive stuff
			int xPos = Math.round(e.getX());
			int yPos = Math.round(e.getY());
			// Squash the event
			if (grabRect.contains(xPos, yPos)) {
				setState(GestureState.MINIMIZED);
			} else {
				// Command text at the top
				if (unsureAction != null || lastAction != null) {
					int expX = (showTextBounds.left + showTextBounds.width()
							/ 2);
					int expY = (showTextBounds.top + showTextBounds.height() / 2);
					// Counts as a hit inside the bounds or within FAT_FINGER_RADIUS of their
					// centre; for example, a centre at (200,30) and a tap at (220,45) give
					// hypot(20,15) = 25.
					long dist = Math.round(Math.hypot(xPos - expX, yPos - expY));

					if (showTextBounds.contains(xPos, yPos)
							|| dist < FAT_FINGER_RADIUS) {
						// A pending unsure action takes priority over repeating the last action.
						if (unsureAction != null) {
							onForceGesture(unsureAction);
							return consumeEvent;
						} else if (lastAction != null) {
							onRepeatAction(lastAction);
							return consumeEvent;
						}
					}
				}
				// Didn't hit the command text, maybe hit the help text at the bottom
				{
					int expX = (helpTextBounds.left + helpTextBounds.width()
							/ 2);
					int expY = (helpTextBounds.top + helpTextBounds.height() / 2);
					long dist = Math.round(Math.hypot(xPos - expX, yPos - expY));

					if (!helpTextBounds.contains(xPos, yPos)
							&& dist >= FAT_FINGER_RADIUS) {
						// Returns false, so a tap that hits neither text is left unconsumed.
						return !consumeEvent;
					}

					// Any gesture picked in the help dialog is forced as an action, then the map
					// is redrawn.
					GestureHelpActivity.OnGestureSelectedListener l = new GestureHelpActivity.OnGestureSelectedListener() {

						@Override
						public void gestureSelected(String action) {
							GestureSpace.this.onForceGesture(action);
							GestureSpace.this.getMapActivity()
									.invalidateMapView();
						}
					};
					// bottom hit = show help
					Dialog help = new GestureHelpActivity(getMapActivity(), l);

					getMapActivity().safeShowDialog(help);
				}
			}
		}
		return consumeEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ends a resize before the detector sees the up event, restoring interception, stroke
		// display and the clear animation.
		if (isResizing && event.getAction() == MotionEvent.ACTION_UP) {
			isResizing = false;
			this.setEventsInterceptionEnabled(true);
			this.setGestureVisible(true);
			this.cancelClearAnimation();
		}
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);

		// Do some checks
		if (width < 1 || height < 1) {
			return;
		}

		viewHeight = height;
		viewWidth = width;

		// Leaves SHADOW_BORDER free at the right and bottom for the drop shadow.
		gestureRect.right = width - App.SHADOW_BORDER;
		gestureRect.bottom = height - App.SHADOW_BORDER;

		// A view at exactly MINIMUM_SIZE, the minimized floor, is not saved as the next starting
		// size.
		if (width > MINIMUM_SIZE && height > MINIMUM_SIZE) {
			App.gestureSizePortrait.set(gestureRect);
		}

		gestureInnerShape.setBounds(gestureRect);
		gestureOuterShape.setBounds(gestureRect);

		if (trackingHeight == 0) {
			trackingHeight = viewHeight;
		}

		// Set the grabber positions.
		grabRect.offsetTo(viewWidth - grabRect.width(), 0);
		gestureResizeDisplayRect.offsetTo(viewWidth - GRAB_HEIGHT / 2
				- gestureResizeDisplayRect.width() / 2, GRAB_HEIGHT / 4 + 0);
		gestureResizeShape.setBounds(gestureResizeDisplayRect);

		measureText();
	}

	/**
	 * getTextBounds returns a rect relative to the baseline with a negative top. After each
	 * offset, top holds a baseline y: the command text's glyphs start 10 dp below the view top,
	 * and the help baseline sits its ascent plus 2 dp above the bottom, for example 400 + (-20) -
	 * 2 = 378. Both lines are centred horizontally.
	 */
	private void measureText() {
		mPaint.getTextBounds(showText, 0, showText.length(), showTextBounds);
		hPaint.getTextBounds(helpText, 0, helpText.length(), helpTextBounds);
		showTextBounds.offsetTo(viewWidth / 2 - showTextBounds.width() / 2,
				Math.abs(showTextBounds.top) + App.dpiScale(10));
		helpTextBounds.offsetTo(viewWidth / 2 - helpTextBounds.width() / 2,
				Math.abs(viewHeight + helpTextBounds.top) - App.dpiScale(2));

	}

	public void setShowText(String text) {

		showText = text;
		// Re-measures so that tap hit tests follow the new text.
		measureText();
	}

	public void showText(String text) {
		// Plain white marks ordinary text; unsureCommand uses green instead.
		mPaint.setColor(0xbbffffff);
		setShowText(text);
	}

	public void setGestureHandler(IUnsureActionHandler gh) {
		gestureHandler = new WeakReference<IUnsureActionHandler>(gh);
	}

	public void unsureCommand(String gestureName, String text) {
		// A later tap on the command text confirms this gesture through onForceGesture.
		unsureAction = gestureName;
		mPaint.setColor(0xbb00cc00);
		setShowText(text);
	}

	public void appendText(String text) {
		// The += updates the field before it is passed on, and the whole line is redrawn in white.
		showText(showText += text);
	}

	public void onForceGesture(String gestureName) {
		IUnsureActionHandler unsureHandler = gestureHandler.get();
		unsureHandler.onUnsureAction(gestureName, this);
		// Clears the pending action so the next command-text tap falls through to lastAction.
		clearUnsure();
	}

	/**
	 * Keeps lastAction, so repeated taps repeat the same action.
	 */
	public void onRepeatAction(String repeatName) {
		IUnsureActionHandler unsureHandler = gestureHandler.get();
		unsureHandler.onRepeatAction(repeatName, this);
	}

	public void clearUnsure() {
		unsureAction = null;
	}

	public void clearLast() {
		lastAction = null;
	}

	public void setLastAction(String lastAction) {
		this.lastAction = lastAction;
	}
}
