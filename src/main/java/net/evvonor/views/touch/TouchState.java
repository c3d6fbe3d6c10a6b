/*
 * Mutable gesture flags, all starting false, shared by the interpreter and the pinch scanner.
 */
package net.evvonor.views.touch;

public class TouchState {
    public boolean isDragging = false;
    public boolean isFlinging = false;
    public boolean isPinching = false;
    public boolean isLocked = false;
    public boolean isControlPointDragging = false;
    public boolean isFauxScroll = false;
}
