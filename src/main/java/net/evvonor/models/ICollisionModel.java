/*
 * Hit-testing contract: a rect, an exact hit test and a nearness score, each taking a fatFinger
 * tolerance.
 */
package net.evvonor.models;

import android.graphics.Rect;

public interface ICollisionModel
	{
	public Rect getCollisionRect();
	public boolean directCollision(int x, int y, int fatFinger);
	public double nearCollision(int x, int y, int fatFinger);
	}
