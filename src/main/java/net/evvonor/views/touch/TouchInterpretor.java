/*
 * Turns raw MotionEvents into map gesture callbacks on an IMapTouch. dispatchTouchEvent is the
 * entry point: it handles the end of drags on ACTION_UP and faux-scroll moves itself, then sends
 * the event either to the pinch scanner or to the GestureDetector. The detector calls back into
 * this class, which checks the shared TouchState flags to choose between a lock action, a
 * control-point drag, a drag and a scroll. Whenever events leave the detector, it gets a single
 * cancel so that it drops pending taps and long presses.
 */
package net.evvonor.views.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import net.evvonor.App;

public class TouchInterpretor implements GestureDetector.OnGestureListener {
	
	private MultiTouchScanner mTouch;
    private IMapTouch mapTouch;
	private GestureDetector gestureScanner;
	private TouchState state;
    private float lastScrollX, lastScrollY;
    /**
     * True after an event went to the gesture detector, so the next diversion sends it exactly one
     * ACTION_CANCEL; cleared once that cancel is sent.
     */
    private boolean cancelEvents;
    /**
     * Flings are reported only if the finger moved more than this on either axis; with a deadzone
     * of 40 and a move of dx=30, dy=-50, the |dy| test passes.
     */
    private final int FLING_DEADZONE = App.dpiScale(40);

	public TouchInterpretor(TouchState state, IMapTouch mapTouch) {
		this.mapTouch = mapTouch;
		this.state = state;
        this.lastScrollX = 0.0F;
        this.lastScrollY = 0.0F;

        // When multi-touch is unsupported, mTouch stays null, and every later check treats that as
        // never pinching.
        if (App.supportsMT()) {
            // The scanner's pinch callbacks are forwarded unchanged to the current mapTouch.
            this.mTouch = new MultiTouchScanner(state) {
                @Override
                public void onPinchIn(float fx, float fy) {
                    TouchInterpretor.this.mapTouch.onPinchIn(fx, fy);
                }

                @Override
                public void onPinchOut (float x, float y) {
                    TouchInterpretor.this.mapTouch.onPinchOut(x, y);
                }

                @Override
                public void onPinchBegin(float nX, float nY) {
                    TouchInterpretor.this.mapTouch.onPinchBegin(nX, nY);

                }
                @Override
                public void onPinchEnd () {
                    TouchInterpretor.this.mapTouch.onPinchEnd();
                }
            };
        }
        else {
            mTouch = null;
        }
        cancelEvents = true;
		gestureScanner = new GestureDetector(this);
		gestureScanner.setIsLongpressEnabled(true);
		// Only double taps are consumed here; single taps reach the map through onSingleTapUp
		// instead.
		gestureScanner.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onDoubleTap(MotionEvent e) {
                TouchInterpretor.this.mapTouch.onDoubleTap(e.getX(), e.getY());
				return true;
			}
	
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
	
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
		});
	}
    
    /**
     * After this, the listener callbacks and dispatchTouchEvent do nothing because they test
     * mapTouch for null.
     */
    public void finishUp() {
        mapTouch = null;
        gestureScanner = null;
        mTouch = null;
    }

	/**
	 * Priority is lock, then control-point drag, then scroll, then drag, and all are suppressed
	 * while pinching. The detector reports distance as previous minus current, so negating gives
	 * movement in the finger's direction.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
        if (mapTouch != null) {
            if (mTouch == null || !mTouch.isPinching()) {
                // cut out from scrolling
                if (state.isLocked) {
                    mapTouch.onLockAction();
                }
                else if (state.isControlPointDragging) {
                    mapTouch.onDragControlPoint(-distanceX, -distanceY);
                }
                // cut out from dragging
                else if (!state.isDragging) {
                    mapTouch.onScroll(-distanceX, -distanceY);
                }
                else {
                    mapTouch.onDrag(e1.getX(), e1.getY(), -distanceX, -distanceY);
                }
            }
        }
        return true;
	}

    /**
     * Rewrites the passed event's action to ACTION_CANCEL, so callers must not use that event
     * afterwards.
     */
    private void cancelGestureDetector(MotionEvent recycleMe) {
        if (cancelEvents) {
            recycleMe.setAction(MotionEvent.ACTION_CANCEL);
            gestureScanner.onTouchEvent(recycleMe);
        }
        cancelEvents = false;
    }

    /**
     * Zeroing the last scroll position makes the next faux-scroll move record an anchor instead of
     * scrolling.
     */
    private void clearDownStates() {
        state.isDragging = false;
        state.isControlPointDragging = false;
        state.isFauxScroll = false;
        lastScrollX = 0.0F;
        lastScrollY = 0.0F;
    }

    // return true if the event was handled
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mapTouch != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Returns before the gesture detector sees the up event.
                    if (state.isDragging) {
                        mapTouch.onEndDrag();
                        clearDownStates();
                        return true;
                    }
                    if (state.isControlPointDragging) {
                        mapTouch.onEndControlPointDrag();
                        cancelGestureDetector(event);
                        clearDownStates();
                        return true;
                    }
                    // otherwise pass the up event on to the gesture detector
                    clearDownStates();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state.isFauxScroll) {
                        // Zero marks "no anchor", so the first move only records a position.
                        // Example: an anchor of (100,200) and a move to (90,230) give dx=10 and
                        // dy=-30, and onScroll moves the map by (-10,+30).
                        if (lastScrollX != 0.0f && lastScrollY != 0.0f) {
                            // treat as scroll
                            final float dx = lastScrollX - event.getX();
                            final float dy = lastScrollY - event.getY();
                            onScroll(event, null, dx, dy);
                        }
                        lastScrollX = event.getX();
                        lastScrollY = event.getY();
                        // Keeps the detector from also firing a long press or fling from the same
                        // sequence.
                        cancelGestureDetector(event);
                        return true;
                    }
                    break;
            }
            // Pinch handling is skipped during any drag. The scanner returns true while pinching
            // or when more than one pointer is down. In that case the thread blocks for 12 ms and
            // then the detector is cancelled.
            if (!state.isControlPointDragging && !state.isDragging &&
                    mTouch != null && mTouch.onTouchEvent(event)) {
                // short pause before cancelling the gesture detector's pending events
                try {
                    Thread.sleep(12);
                } catch (InterruptedException e) {
                    //do nothing
                }
                cancelGestureDetector(event);
            }
            else {
                // Re-arms the single cancel for when events next leave the detector.
                cancelEvents = true;
                return gestureScanner.onTouchEvent(event);
            }
        }
        return true;
    }

    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me);
    }

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        if (mapTouch != null) {
            if (!state.isControlPointDragging) {
                if (state.isLocked) {
                    mapTouch.onLockAction();
                }
                else {
                    // Displacement from the gesture's first event to its last, truncated to whole
                    // pixels.
                    final int dx = (int) (e2.getX() - e1.getX());
                    final int dy = (int) (e2.getY() - e1.getY());
                    if (Math.abs(dx) > FLING_DEADZONE || Math.abs(dy) > FLING_DEADZONE) {
                        mapTouch.onFling(velocityX, velocityY);
                    }
                }
            }
        }
		return true;
	}

	/**
	 * Stops a running fling. If the map declines the pressed tap, later moves go through the
	 * faux-scroll branch of dispatchTouchEvent.
	 */
	public void onShowPress(MotionEvent e) {
        if (mapTouch != null) {
            if (state.isFlinging) {
                mapTouch.onFlingerStop();
            }

            if (!state.isLocked) {
                if (!mapTouch.onTap(e.getX(), e.getY(), true)) {
                    state.isFauxScroll = true;
                }
            }
        }
	}

    /**
     * Calls onLockAction only when the state is locked.
     */
    public void clearLock() {
        if (state.isLocked)
            mapTouch.onLockAction();
    }

	public boolean onSingleTapUp(MotionEvent e) {
        if (mapTouch != null) {
            if (state.isLocked) {
                mapTouch.onLockAction();
                // Returns false, which the detector passes back as the result of onTouchEvent.
                return false;
            }
            else if (!state.isDragging) {
                mapTouch.onTap(e.getX(), e.getY(), false);
            }
        }
		return true;
	}

	/**
	 * Every touch down halts any fling before reporting its position.
	 */
	public boolean onDown(MotionEvent e) {
        if (mapTouch != null) {
            mapTouch.onFlingerStop();
            mapTouch.onTouchDown(e.getX(), e.getY());
        }
		return true;
	}

	public void onLongPress(MotionEvent e) {
        if (mapTouch != null) {
            // route further moves through the faux scroll handling
            state.isFauxScroll = true;
            if ((!state.isControlPointDragging) && (!state.isDragging) && (!state.isPinching)) {
                if (state.isLocked) {
                    mapTouch.onLockAction();
                }
                else {
                    mapTouch.onLongPress(e.getX(), e.getY());
                }
            }
        }
	}
}
