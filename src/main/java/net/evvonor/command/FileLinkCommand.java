/*
 * Sets or replaces a node's file link as an undoable command. The target node can be set after
 * construction through setSelectedNode, which also records that node's current link for rollback.
 * Commit and rollback apply the new or old link, then resize and redraw the node graphic.
 */
package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;

public class FileLinkCommand extends CommandModel implements IDelayedCommandModel {
	private String bUrl;
	private String aUrl;
	private NodeModel node;
	private ResourceModel resource;

	public FileLinkCommand(NodeModel node, String url, ResourceModel resource) {
		setSelectedNode(node);
		this.undoable = true;
		this.isDirty = true;

		// Handle some file manager intents where a filemanager uri is returned.
		if (url != null && url.startsWith("content://org.openintents.filemanager/mimetype/")) {
			aUrl = url.replace("content://org.openintents.filemanager/mimetype/", "file://");
		}
		else {
			aUrl = url;
		}
		
		this.resource = resource;
	}

	public boolean commit(OperationController control) {
		node.setLink(aUrl, resource);
		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	public boolean rollback(OperationController control) {
		node.setLink(bUrl, resource);
		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	@Override
	public void setSelectedNode(NodeModel node) {
		this.node = node;
		if (node != null) {
			bUrl = node.getLink();
		}
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}
}
