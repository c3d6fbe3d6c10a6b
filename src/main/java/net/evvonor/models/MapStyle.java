/*
 * Plain holder of map-wide drawing settings, with scale starting at 1.
 */
package net.evvonor.models;

public class MapStyle extends Model {
    public int bgColour;

    public float scale = 1;
    public boolean fastScale = false;
    public boolean doShadow;
    public boolean noCache = false;
    public boolean memoryPanic = false;

}
