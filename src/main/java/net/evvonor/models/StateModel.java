package net.evvonor.models;

import net.evvonor.App;

/*
 * StateModel.java
 *
 * represent state information in EvvoNor
 */
public class StateModel extends Model {

	/**
	 * Called from setSelectedNode after the new node is stored and its state set to 1; never
	 * called with null.
	 */
	public interface SelectNodeListener {
		public void onSelectNode(NodeModel nNode);
	}

	private NodeModel selectedNode = null;
	private NodeModel lastSelectedNode = null;
	private DockModel selectedDock = null;
	private NodeModel dragNode = null;
	private NodeModel highlightedNode = null;
	private NodeModel cbNode = null;
	private NodeModel lastNewNode = null;
	private LinkModel selectedLink = null;
	private SelectNodeListener selectListener = null;

	public NodeModel getHighlightedNode() {
		return highlightedNode;
	}

	/**
	 * Clears the old highlight (state 0) before marking the new one (state 3); each changed node's
	 * graphic is invalidated so it redraws. Passing null only clears.
	 */
	public void setHighlightedNode(NodeModel newHighlightedNode) {
		if (highlightedNode != null) {
			highlightedNode.state = NodeState.NONE;
			highlightedNode.graphic.invalidate();
		}
		highlightedNode = newHighlightedNode;
		if (highlightedNode != null) {
			highlightedNode.state = NodeState.HIGHLIGHT;
			highlightedNode.graphic.invalidate();
		}
	}

	/**
	 * @return the selected node
	 */
	public NodeModel getSelectedNode() {
		return selectedNode;
	}

	public NodeModel getLastSelectedNode() {
		return lastSelectedNode;
	}

	/**
	 * @param lastSelectedNode
	 *            the lastSelectedNode to set
	 */
	public void setLastSelectedNode(NodeModel lastSelectedNode) {
		this.lastSelectedNode = lastSelectedNode;
	}

	/**
	 * Set the new selected node and the old selected node to standard
	 *
	 * @param newSelectedNode
	 *            the node to be set as selected
	 */
	public void setSelectedNode(NodeModel newSelectedNode) {

		// The outgoing selection becomes lastSelectedNode and is restyled from its own style after
		// its state drops to 0. If nothing was selected, the previous lastSelectedNode is restyled
		// again.
		if (selectedNode != null) {
			selectedNode.state = NodeState.NONE;
			lastSelectedNode = selectedNode;
		}
		if (lastSelectedNode != null && lastSelectedNode.graphic != null)
			lastSelectedNode.graphic.applyStyle(lastSelectedNode.style);

		selectedNode = newSelectedNode;

		// State is set before applyStyle, so the style applied reflects the selected state.
		if (selectedNode != null) {
			selectedNode.state = NodeState.SELECTED;
			if (selectedNode.graphic != null)
				selectedNode.graphic.applyStyle(selectedNode.style);
			if (selectListener != null && selectListener != null)
				selectListener.onSelectNode(selectedNode);
		}

	}

	/**
	 * Returns currently selected dock
	 *
	 * @return the selected dock
	 */
	public DockModel getSelectedDock() {
		return selectedDock;
	}

	/**
	 * Set the new selected dock and the old selected dock to standard
	 *
	 * @param newSelectedDock
	 *            the dock to be set as selected
	 */
	public void setSelectedDock(DockModel newSelectedDock) {

		if (selectedDock != null)
			selectedDock.state = DockState.NONE;

		selectedDock = newSelectedDock;

		if (selectedDock != null)
			selectedDock.state = DockState.HIGHLIGHTED;
	}

	/**
	 * Returns currently drag node
	 *
	 * @return the drag node
	 */
	public NodeModel getDragNode() {
		return dragNode;
	}

	/**
	 * Set the new drag node
	 *
	 * @param newDragNode
	 *            the node to be set
	 */
	public void setDragNode(NodeModel newDragNode) {
		 dragNode = newDragNode;
	}

	public NodeModel getCbNode() {
		return App.clipboardNode;
	}

	/**
	 * The clipboard node is held in App, not in this model, so every StateModel sees the same
	 * value. If the node put on the clipboard is the selected one, the selection is cleared.
	 */
	public void setCbNode(NodeModel cbNode) {
		App.clipboardNode = cbNode;
		if (selectedNode == cbNode)
			setSelectedNode(null);

	}

	public NodeModel getLastNewNode() {
		return lastNewNode;
	}

	public void setLastNewNode(NodeModel lastNewNode) {
		this.lastNewNode = lastNewNode;
	}

	/**
	 * Only one link is in edit mode at a time: the old link leaves edit mode with state 0 before
	 * the new one enters it with state 3. Passing null just ends editing.
	 */
	public void setSelectedLink(final LinkModel link) {

		if (selectedLink != null){
			selectedLink.editMode=false;
			selectedLink.setState(0);
		}
		selectedLink = link;
		if (selectedLink != null) {
			selectedLink.editMode=true;
			selectedLink.setState(3);
		}

	}

	public LinkModel getSelectedLink() {
		return selectedLink;
	}

	public void setSelectNodeListener(SelectNodeListener listener) {
		selectListener = listener;
	}

}
