/*
 * Receives GestureSpace's confirmed unsure gestures and repeat requests.
 */
package net.evvonor.gestures;

public interface IUnsureActionHandler {

	void onUnsureAction(String gestureName, GestureSpace gestureView);

	void onRepeatAction(String gestureName, GestureSpace gestureView);
}
