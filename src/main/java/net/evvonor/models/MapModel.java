/*
 * Holds one mind map: its nodes with the root at floatingNodes[0], a weak ID-to-node table through
 * which links resolve their ends, the link store, map-wide style and a list of nodes awaiting
 * redraw. postInit indexes links queued during loading and expands the root. Export walks the
 * root's subtree recursively: xmlSerialize writes a map element, mapToString and notesToString
 * build plain text, and search collects up to ten matches. Methods reading floatingNodes.get(0)
 * throw on an empty map; hasContent tells whether a root exists.
 */
package net.evvonor.models;

import android.graphics.Rect;
import android.util.Xml;

import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class MapModel extends Model implements Serializable, INodeIDSetter {
    private static final long serialVersionUID = -1469474523794341486L;
    public ResourceModel resource;
    public StateModel state;
    /**
     * Values are weak references, so the table does not keep nodes alive; getNode returns null
     * once a node is collected.
     */
    private HashMap<String, WeakReference<NodeModel>> idTable;
    public boolean dirty;
    public boolean redraw = true;
    public boolean quickRedraw = false;
    public ArrayList<ShiftModel> shiftList;
    public Rect oldMapBounds;
    public Rect mapBounds;
    public MapStyle style;
    public boolean exclusive = false;
    public boolean compatibilityWarning = false;
    public boolean changed = false;
    /**
     * Built with this map as its ID table, so stored links resolve nodes through getNode.
     */
    public LinkStorageModel linkStorage;
    /**
     * Written as the version attribute of the map element.
     */
    private String FREEMIND_VERSION = "0.9.0";
    public String meisterId = null;
    public NodeModel focusNode = null;
    public ArrayList<NodeModel> floatingNodes;
    /**
     * May hold duplicates via markNodeDirty; invalidateNode adds a node only when absent.
     */
    public ArrayList<NodeModel> dirtyNodes;

    public MapModel() {
        floatingNodes = new ArrayList<NodeModel>();
        dirtyNodes = new ArrayList<NodeModel>();
        shiftList = new ArrayList<ShiftModel>();
        resource = new ResourceModel();
        state = new StateModel();
        style = new MapStyle();
        // Default background as ARGB with full alpha.
        style.bgColour = 0xFFF2F3F7;
        style.doShadow = true;
        dirty = true;
        idTable = new HashMap<String, WeakReference<NodeModel>>();
        linkStorage = new LinkStorageModel(this);
        changed = false;
    }

    public MapModel(ResourceModel rModel) {
        this();
        // The default constructor runs first, so the ResourceModel it made is replaced.
        this.resource = rModel;
    }

    public XmlSerializer getSerializer(Writer writer) {
        return null;
    }

    public ArrayList<String> extractHyperlinks() {
        ArrayList<String> links = new ArrayList<String>();
        // Walks every floating node, not only the root, passing this map to each.
        for (NodeModel node : floatingNodes) {
            node.extractHyperlinks(links, this);
        }
        return links;
    }

    public void xmlSerialize(XmlSerializer serializer) {
        try {
            serializer.startTag("", "map");
            serializer.attribute("", "version", FREEMIND_VERSION);
            if (resource.getName() != null) {
                serializer.attribute("", "NAME", resource.getName());
            }
            // DATE is the raw long value from the resource.
            serializer.attribute("", "DATE", Long.toString(resource.getDate()));

            if (resource.getFile() != null) {
                serializer.attribute("", "FILE", resource.getFile().getName());
            }
            if (resource.getMapID() != null) {
                serializer.attribute("", "MAPID", resource.getMapID()
                        .toString());
            }
            // Any failure building the colour is swallowed, leaving BGCOLOR out while the rest is
            // still written.
            try {
                // OR-ing in 0xFF000000 forces eight hex digits: 0xF2F3F7 gives "fff2f3f7", then
                // "F2F3F7".
                String colour = Integer.toHexString(style.bgColour | 0xFF000000);
                // Removes the alpha digits.
                colour = colour.substring(2, 8); // to get rid of the alpha
                colour = colour.toUpperCase();
                serializer.attribute("", "BGCOLOR", "#" + colour);
            } catch (Exception e) {
            }
            // Only the root node is written; it carries its subtree and links. Throws on an empty
            // map, which the outer catch logs and rethrows.
            floatingNodes.get(0).toXML(serializer, this.linkStorage);

            serializer.text("\n");

            serializer.endTag("", "map");
            serializer.text("\n");
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped unchecked, so callers get a RuntimeException carrying the cause.
            throw new RuntimeException(e);
        }
    }

    public String toXML() throws Exception {
        try {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer;

            serializer = Xml.newSerializer();

            serializer.setOutput(writer);
            xmlSerialize(serializer);
            // endDocument flushes the serializer into the StringWriter before its text is read.
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * state[0] turns on numbering and state[1] indentation.
     */
    public String mapToString(boolean[] state) {
        NodeModel node = floatingNodes.get(0);
        String notes = "";
        String format = "";
        if (state[0]) {
            // With numbering the root gets index "1" and its children "1.1", "1.2" through
            // nodeText.
            format = "1";
        }
        return nodeText(notes, node, format, state);
    }

    public String notesToString() {
        NodeModel node = floatingNodes.get(0);
        String notes = "";
        return nodeNotes(notes, node);
    }

    public void invalidateCaches() {
        invalidateCache(floatingNodes.get(0));
    }

    private void invalidateCache(NodeModel node) {
        // Pre-order over the root's subtree only; other floating nodes are not visited.
        node.graphic.invalidate();
        if (node.subNodes != null) {
            for (NodeModel sNode : node.subNodes) {
                invalidateCache(sNode);
            }
        } else
            return;
    }

    public void clearCaches() {
        clearCache(floatingNodes.get(0));
    }

    private void clearCache(NodeModel node) {
        // Same pre-order walk as invalidateCache, clearing each graphic's cache instead.
        node.graphic.clearCache();
        if (node.subNodes != null) {
            for (NodeModel sNode : node.subNodes) {
                clearCache(sNode);
            }
        } else
            return;
    }

    private static final int TEXT_NUMBERING_INDEX = 0;
    private static final int TEXT_IDENT_INDEX = 1;

    private String nodeText(String notes, NodeModel node, String index,
            boolean[] state) {
        // Each node adds one line, its toString(index) result, to the text accumulated so far and
        // passed down as notes.
        String s = notes + node.toString(index) + '\n';
        if (node.subNodes != null) {
            int subIndex = 1;
            for (NodeModel sNode : node.subNodes) {
                String subStringIndex = index;
                String indent = "";
                if (state[TEXT_IDENT_INDEX]) {
                    indent = "  ";
                }
                if (state[TEXT_NUMBERING_INDEX]) {
                    // Indent and number accumulate: with both on, root "1" gives child "  1.1" and
                    // grandchild "    1.1.1", since each level prepends two spaces to its parent's
                    // already indented index. Without numbering the index is just the growing
                    // indentation.
                    subStringIndex = subStringIndex + "." + subIndex;
                }
                s = nodeText(s, sNode, indent + subStringIndex, state);
                subIndex++;
            }
        } else
            return s;

        return s;
    }

    private String nodeNotes(String notes, NodeModel node) {
        if (node.richContent != null) {
            // Only nodes with rich content appear, each as "text: content" followed by a blank
            // line, in pre-order.
            notes = notes + node.getText() + ": " + node.richContent + '\n'
                    + '\n';
        }
        if (node.subNodes != null) {
            for (NodeModel sNode : node.subNodes) {
                notes = nodeNotes(notes, sNode);
            }
        } else
            return notes;

        return notes;
    }

    /**
     * Adds a master node to this map
     * 
     * @param master
     */
    public void addMaster(NodeModel master) {
        floatingNodes.add(master);
        // A new master starts dirty, so validNode reports false for it until validateNode runs.
        markNodeDirty(master);
    }

    public void markNodeDirty(NodeModel node) {
        dirtyNodes.add(node);
    }

    public boolean validNode(NodeModel node) {
        // A node is valid exactly when it is absent from dirtyNodes.
        return !dirtyNodes.contains(node);
    }

    public void validateNode(NodeModel node) {
        if (!validNode(node)) {
            // remove drops only one copy, so a node added twice by markNodeDirty stays dirty.
            dirtyNodes.remove(node);
        }
    }

    public void invalidateNode(NodeModel node) {
        if (!dirtyNodes.contains(node)) {
            dirtyNodes.add(node);
        }
    }

    @Override
    public void setNodeID(NodeModel node, boolean recursive) {
        // A later node with the same ID replaces the earlier entry.
        idTable.put(node.getID(), new WeakReference<NodeModel>(node));
        // With recursive set, the whole subtree is registered depth first.
        if (recursive && node.subNodes != null) {
            for (NodeModel sNode : node.subNodes) {
                setNodeID(sNode, recursive);
            }
        }
    }

    @Override
    public NodeModel getNode(String id) {
        WeakReference<NodeModel> nodeRef = idTable.get(id);

        return nodeRef != null ? nodeRef.get() : null;
    }

    @Override
    public void unsetNodeID(NodeModel node, boolean recursive) {
        // A null ID skips the node and its subtree; an empty ID removes nothing, but children are
        // still visited.
        if (node.getID() != null) {
            if (node.getID().length() > 0) {
                idTable.remove(node.getID());
            }
            if (recursive && node.subNodes != null) {
                for (NodeModel sNode : node.subNodes) {
                    unsetNodeID(sNode, recursive);
                }
            }
        }
    }

    public ArrayList<NodeModel> search(String text) {
        ArrayList<NodeModel> results = new ArrayList<NodeModel>();
        NodeModel firstNode = floatingNodes.get(0);

        // The query is lowercased once here, so node.doSearch always receives it lowercased.
        doSearch(text.toLowerCase(), firstNode, results);
        return results;
    }

    private void doSearch(String text, NodeModel node,
            ArrayList<NodeModel> results) {
        // The size check runs before each node, so at most ten nodes are collected, in pre-order.
        if (results.size() < 10) {
            if (node.doSearch(text)) {
                results.add(node);
            }
            if (node.subNodes != null) {
                for (NodeModel sNode : node.subNodes) {
                    doSearch(text, sNode, results);
                }
            } else
                return;
        }
    }

    public NodeModel getRootNode() {
        return floatingNodes.get(0);
    }

    public boolean hasContent() {
        // False means the methods reading floatingNodes.get(0) would throw
        // IndexOutOfBoundsException.
        return floatingNodes.size() > 0;
    }

    public void touch() {
        // Only sets the flag; nothing in this class clears it after construction.
        changed = true;
    }

    public void applyStyles() {
        applyStyle(floatingNodes.get(0));
    }

    private void applyStyle(NodeModel node) {
        node.graphic.applyStyle(node.style);
        if (node.subNodes != null) {
            for (NodeModel sNode : node.subNodes) {
                applyStyle(sNode);
            }
        } else
            return;
    }

    public void postInit() {
        if (linkStorage != null) {
            // Queued links are indexed before the root is touched.
            linkStorage.doDelayedLinks();
        }
        // make sure the root node isn't collapsed
        if (floatingNodes.get(0) != null) {
            // Both the pDock and the sDock of the root are expanded.
            floatingNodes.get(0).pDock.collapsed = false;
            floatingNodes.get(0).sDock.collapsed = false;
        }
    }

}
