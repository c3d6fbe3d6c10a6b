/*
 * Pairs any model with the rect used to hit-test it.
 */
package net.evvonor.models;

import android.graphics.Rect;

public class CollisionModel extends Model
	{
	public Model model;public Rect bounds;
	public CollisionModel(Model model, Rect bounds)
		{
		this.model=model;
		this.bounds=bounds;
		}
	}
