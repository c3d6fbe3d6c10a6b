/*
 * Plain holder pairing a node with a dock, a Rect and a cascade flag, exposed through getters and
 * setters.
 */
package net.evvonor.models;

import android.graphics.Rect;

public class ShiftModel extends Model {

	public boolean isCascade() {
		return cascade;
	}

	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}

	public NodeModel getNode() {
		return node;
	}

	public void setNode(NodeModel node) {
		this.node = node;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public DockModel getDock() {
		return dock;
	}

	public void setDock(DockModel dock) {
		this.dock = dock;
	}

	private boolean cascade;
	private NodeModel node;
	private Rect rect;
	private DockModel dock;
	
	/**
	 * Argument order is dock, node, rect, cascade, and the Rect is stored as given.
	 */
	public ShiftModel(DockModel dock,NodeModel node, Rect rect,boolean cascade) {
		
		this.node = node;
		this.rect = rect;
		this.dock = dock;
		this.cascade = cascade;
	}
}
