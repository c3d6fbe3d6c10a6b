/*
 * Links a dock to one child node, with its own bounds and a Bézier graphic built from this join;
 * DockModel.addJoin sets dock again when it stores the join.
 */
package net.evvonor.models;

import android.graphics.Rect;

import net.evvonor.views.graphics.JoinBezierGraphic;

public class JoinModel extends Model
	{
	public DockModel dock;
	public NodeModel toNode;
	public Rect bounds;
	public JoinBezierGraphic graphic;
	public JoinModel(DockModel dockModel, NodeModel nodeModel)
		{
		this.dock=dockModel;
		this.toNode=nodeModel;
		this.bounds=new Rect();
		this.graphic=new JoinBezierGraphic(this);
		}
	}
