/*
 * Callbacks through which a map view receives interpreted gestures such as pinches, drags,
 * scrolls, flings, taps, long presses and control-point drags. The interpreter treats a false
 * result from onTap with pressed true as a signal to handle later moves as faux scrolling.
 */
package net.evvonor.views.touch;

public interface IMapTouch {

    abstract void onPinchIn(float pX, float pY);

    abstract void onPinchOut(float pX, float pY);

    abstract void onPinchEnd();

    abstract void onPinchBegin(float pX, float pY);

    abstract void onLockAction();

    abstract void onDrag(float startX, float startY, float dX, float dY);

    abstract void onEndDrag();

    abstract void onScroll(float dX, float dY);

    abstract void onFling(float dX, float dY);

    abstract void onDragControlPoint(float dX, float dY);

    abstract void onEndControlPointDrag();

    abstract void onFlingerStop();

    abstract boolean onTap(float nX, float nY, boolean pressed);

    abstract void onDoubleTap(float nX, float nY);

    abstract void onLongPress(float dX, float dY);

    abstract void onTouchDown(float x, float y);
}
