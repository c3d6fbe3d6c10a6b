package net.evvonor.views.touch;

import android.view.MotionEvent;

/**
 * Detects two-finger pinch gestures and reports pinch begin, in, out and end.
 */

public class MultiTouchScanner {

	private double lastDistance, currentDistance;
	private TouchState state;
	private float x[];
	private float y[];
	private float zpX, zpY;

	/**
	 * Distance changes under 2 pixels are ignored, so finger jitter doesn't fire pinch steps.
	 */
	private static final float DEADZONE = 2.0F;

	public MultiTouchScanner(TouchState state) {
		this.state = state;
		x = new float[2];
		y = new float[2];
	}

	/**
	 * Returns true while the event belongs to a pinch; with one finger and no pinch it returns
	 * false so other handlers can take it.
	 */
	public boolean onTouchEvent(MotionEvent me) {
        boolean rValue = true;
		// Only ACTION_UP ends a pinch; a plain second-finger lift leaves it running until all
		// fingers are up.
		if (state.isPinching == true && me.getAction() == MotionEvent.ACTION_UP) {
			state.isPinching = false;
			onPinchEnd();
		} else if (me.getPointerCount() > 1) {
			x[0] = me.getX();
			y[0] = me.getY();
			x[1] = me.getX(1);
			y[1] = me.getY(1);

			currentDistance = Math.hypot(x[0]-x[1], y[0] - y[1]);
			if (!state.isPinching) {
				lastDistance = currentDistance;
				zpX = x[0];
				zpY = y[0];
				state.isPinching = true;
				// The begin point is the midpoint of the two fingers, while later steps report the
				// first finger's start point.
				onPinchBegin(x[0] + ((x[1] - x[0]) / 2.0F), y[0] + ((y[1] - y[0]) / 2.0F));
			} else if (!(Math.abs(currentDistance - lastDistance) < DEADZONE)) {
				if (currentDistance > lastDistance) {
					// Growing finger distance is reported as onPinchIn.
					onPinchIn(zpX, zpY);
				} else {
					onPinchOut(zpX, zpY);
				}
				// Stored only after a step fires, so slow motion builds up until it passes
				// DEADZONE.
				lastDistance = currentDistance;
			}
		} else {
			rValue = state.isPinching;
		}
		return rValue;
	}

	/**
	 * Called when the fingers move closer together.
	 * fx and fy are the position of the first finger when the pinch began.
	 */
	public void onPinchOut(float fx, float fy) {}
	
	public void onPinchIn(float fx, float fy) {}
	
	public void onPinchEnd() {	}
	
	public void onPinchBegin(float nX, float nY) {}
	
	public boolean isPinching() {
		return state.isPinching;
	}
}
