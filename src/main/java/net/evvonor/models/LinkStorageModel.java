/*
 * Indexes links three ways: by ID, by source node and by destination node, with node keys resolved
 * through the INodeIDSetter given at construction. putLink adds a link to each index and
 * removeLink drops it from each. Links queued with putDelayedLink are only indexed when
 * doDelayedLinks runs, which MapModel.postInit calls.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.controllers.CollisionController;

public class LinkStorageModel implements ILinkStorage {
    /**
     * One list reused by getLinks(String) and cleared on each call, so a list returned earlier
     * changes.
     */
    private ArrayList<LinkModel> results = new ArrayList<LinkModel>();
    private HashMap<String, LinkModel> links = new HashMap<String, LinkModel>();
    private HashMap<NodeModel, ArrayList<LinkModel>> sources = new HashMap<NodeModel, ArrayList<LinkModel>>();
    private HashMap<NodeModel, ArrayList<LinkModel>> destinations = new HashMap<NodeModel, ArrayList<LinkModel>>();
    private INodeIDSetter idTable;
    private ArrayList<LinkModel> delayedLinks;

    public LinkStorageModel(INodeIDSetter idTable) {
        this.idTable = idTable;
        this.delayedLinks = new ArrayList<LinkModel>();
    }

    @Override
    public ArrayList<LinkModel> getLinksFromDestination(String nodeID) {
        ArrayList<LinkModel> list = destinations.get(idTable.getNode(nodeID));
        // Returns the stored list itself, so changing it alters the index; an unknown node gets a
        // fresh empty list.
        return list == null ? new ArrayList<LinkModel>() : list;
    }

    @Override
    public ArrayList<LinkModel> getLinksFromSource(String nodeID) {
        ArrayList<LinkModel> list = sources.get(idTable.getNode(nodeID));

        return list == null ? new ArrayList<LinkModel>() : list;
    }

    @Override
    public ArrayList<LinkModel> getLinks(String nodeID) {
        // Source links come first, then destination links; a link with this node at both ends
        // appears twice.
        results.clear();

        ArrayList<LinkModel> sources = getLinksFromSource(nodeID);
        results.addAll(sources);
        ArrayList<LinkModel> dests = getLinksFromDestination(nodeID);
        results.addAll(dests);
        return results;
    }

    @Override
    public void putLink(LinkModel link) {
        NodeModel source;

        // An unresolved source is null, and HashMap accepts null as a key, so the link is still
        // indexed under null.
        source = link.getSourceNode();

        links.put(link.id, link);

        if (sources.get(source) == null) {
            sources.put(source, new ArrayList<LinkModel>());
        }

        sources.get(source).add(link);

        NodeModel dest;
        dest = idTable.getNode(link.getDestinationID());
        // The destination is resolved now; if it is not registered yet, the link stays out of the
        // destination index.
        if (dest != null) {
            if (destinations.get(dest) == null) {
                destinations.put(dest, new ArrayList<LinkModel>());
            }
            destinations.get(dest).add(link);
        }
    }

    public void putDelayedLink(LinkModel link) {
        // Nothing is resolved here; node lookup waits for doDelayedLinks.
        delayedLinks.add(link);
    }

    public void doDelayedLinks() {
        for (LinkModel link : delayedLinks) {
            putLink(link);
        }
        // Cleared after the loop, so each queued link is indexed once.
        delayedLinks.clear();
    }

    @Override
    public void removeLink(LinkModel link) {
        if (link != null) {
            // Nodes are looked up from the link's current IDs at removal time, and each index is
            // touched only if it holds the link.
            NodeModel source = idTable.getNode(link.getSourceID());
            NodeModel dest = idTable.getNode(link.getDestinationID());

            if (links.containsKey(link.id)) {
                links.remove(link.id);
            }

            if (destinations.containsKey(dest)
                    && destinations.get(dest).contains(link)) {
                destinations.get(dest).remove(link);
            }
            if (sources.containsKey(source)
                    && sources.get(source).contains(link)) {
                sources.get(source).remove(link);
            }
        }
    }

    @Override
    public HashMap<String, LinkModel> getLinks() {
        return links;
    }

    @Override
    public void registerCollisions(CollisionController collision) {
        for (LinkModel link : links.values()) {
            // Each link is registered with the bounds its graphic holds at this moment.
            collision.registerLink(link, link.graphic.getBounds());
        }
    }

    public void invalidate() {
        for (LinkModel link : links.values()) {
            link.invalidate();
        }
    }

}
