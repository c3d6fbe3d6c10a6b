/*
 * Models a directed link between two mind-map nodes, identified by node IDs that are resolved on
 * every call through a weakly held INodeIDSetter table rather than cached node references.
 * Geometry comes from the resolved nodes: getOriginPosition and getEndPosition snap each
 * ControlPoint to the middle of one side of its node's rectangle, laying out a visible node first
 * if its bounds are still empty. Hit testing for the collision interface uses the path and bounds
 * of the owned LinkGraphic. toXML writes an arrowlink element only when both endpoints resolve and
 * differ.
 */
package net.evvonor.models;

import android.graphics.Rect;
import android.graphics.Region;

import java.lang.ref.WeakReference;
import java.util.Random;

import net.evvonor.views.graphics.LinkGraphic;

import org.xmlpull.v1.XmlSerializer;

public class LinkModel extends Model implements ICollisionModel {
    String id;
    public ControlPoint sourcePoint;
    public ControlPoint destPoint;
    private String sourceID;
    public LinkGraphic graphic;
    /**
     * Arrow styles are written verbatim as STARTARROW and ENDARROW in toXML.
     */
    public String startArrow = "None";
    public String endArrow = "Default";
    /**
     * Null means the link has no colour of its own: getColour falls back to the source node's
     * style colour and toXML omits COLOR.
     */
    public Integer colour;

    public boolean headless;
    private String destinationID;
    public boolean editMode;
    private int state;
    public int endX;
    public int endY;
    /**
     * Held weakly, so this link does not keep the ID table alive; every node getter dereferences
     * it anew.
     */
    private WeakReference<INodeIDSetter> idTable;

    public LinkModel(INodeIDSetter idTable) {
        setIDTable(idTable);
        graphic = new LinkGraphic(this);
        destPoint = new ControlPoint(this);
        sourcePoint = new ControlPoint(this);
        editMode = false;
        // IDs are random and not checked against other links; setID can replace one with an ID
        // read from a file.
        id = generateID();
        headless = false;
    }

    public void setIDTable(INodeIDSetter idTable) {
        this.idTable = new WeakReference<INodeIDSetter>(idTable);
    }

    public INodeIDSetter getIDTable() {
        return idTable.get();
    }

    public NodeModel getDestinationNode() {
        return idTable.get().getNode(destinationID);
    }

    public NodeModel getSourceNode() {
        return idTable.get().getNode(sourceID);
    }

    public void toXML(XmlSerializer serializer) throws Exception {
        if (this.isValid()) {
            // LINK
            try {
                serializer.startTag("", "arrowlink");
                serializer.attribute("", "ARROW_ID", id);
                // set link colour if it is set
                if (colour != null) {
                    // Integer.toHexString gives the ARGB value, and characters 2 to 8 drop the
                    // alpha pair: 0xFF336699 becomes "ff336699", then "#336699".
                    String sColour = Integer.toHexString(colour);
                    sColour = sColour.substring(2, 8);
                    sColour = sColour.toUpperCase();
                    serializer.attribute("", "COLOR", "#" + sColour);
                }
                serializer.attribute("", "DESTINATION", destinationID);
                serializer.attribute("", "STARTINCLINATION",
                        sourcePoint.x + ";" + sourcePoint.y + ";");
                serializer.attribute("", "ENDINCLINATION",
                        destPoint.x + ";" + destPoint.y + ";");
                serializer.attribute("", "STARTARROW", startArrow);
                serializer.attribute("", "ENDARROW", endArrow);
                serializer.endTag("", "arrowlink");
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is logged and rethrown, so the caller still sees the failure.
                throw e;
            }
        }
    }

    private String generateID() {
        String id = "ID_";
        Random r = new Random();
        for (int i = 0; i < 10; i++) {
            // nextInt(9) yields 0 to 8, so the ID is "ID_" followed by ten such digits, e.g.
            // "ID_0427381605".
            id += r.nextInt(9);
        }
        return id;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        // Stores a copy of the ID and gives the same ID to the source control point, keeping the
        // two in step; setDestinationID does the same for the destination side.
        this.sourceID = new String(sourceID);
        this.sourcePoint.setNodeID(sourceID);
    }

    public String getDestinationID() {
        return destinationID;
    }

    public void setDestinationID(String destID) {
        destinationID = new String(destID);
        destPoint.setNodeID(destID);
    }

    @Override
    public Rect getCollisionRect() {
        return graphic.getBounds();
    }

    @Override
    public boolean directCollision(int x, int y, int fatFinger) {
        Region reg = new Region();
        Rect bounds = graphic.getBounds();
        // The path is clipped to the graphic's bounds, turning the drawn line into a region that
        // can be intersected.
        reg.setPath(graphic.getPath(), new Region(bounds.left, bounds.top,
                bounds.right, bounds.bottom));
        // A square of side fatFinger centred on the touch: with fatFinger 20 at (100, 50) it spans
        // (90, 40) to (110, 60).
        Rect fatFingerRect = new Rect(0, 0, fatFinger, fatFinger);
        fatFingerRect.offsetTo(x - fatFingerRect.width() / 2, y
                - fatFingerRect.height() / 2);
        // op returns true when the intersection is not empty, meaning the square touches the
        // link's region.
        return reg.op(fatFingerRect, Region.Op.INTERSECT);
    }

    /**
     * returns 0 on a direct collision, otherwise a distance beyond the
     * tolerance
     */
    @Override
    public double nearCollision(int x, int y, int fatFinger) {
        // With fatFinger 20, a miss reports 21, one past the tolerance.
        return directCollision(x, y, fatFinger) ? 0 : fatFinger + 1;
    }

    public void invalidate() {
        graphic.dirty = true;
    }

    public boolean invertSource() {
        return invert(getSourceNode());
    }

    public boolean invertDestination() {
        return invert(getDestinationNode());
    }

    public boolean invert(NodeModel forNode) {
        // True only when the node has a dock whose direction is negative.
        return forNode.dock != null && forNode.dock.direction < 0;
    }

    public boolean isVisible() {
        // Requires both endpoints to resolve, and then at least one of them to be visible.
        return getSourceNode() != null && getDestinationNode() != null
                && (getSourceNode().isVisible() || getDestinationNode()
                        .isVisible());
    }

    public int[] getOriginPosition() {
        return getPosition(getSourceRect(), sourcePoint);
    }

    public int[] getEndPosition() {
        return getPosition(getDestinationRect(), destPoint);
    }

    /**
     * Worked example with rect (0, 0, 100, 40): a point at (80, 20) lies between top and bottom,
     * so it maps to the right edge midpoint (100, 20); a point at (30, -10) lies above, so it maps
     * to the top midpoint (50, 0).
     */
    private int[] getPosition(Rect rect, ControlPoint point) {
        int[] o = new int[2];
        int[] pointPos = point.getPosition(rect);

        // Strictly between top and bottom, the point attaches to the left or right side, chosen by
        // which half of the width it lies in.
        if (pointPos[1] > rect.top && pointPos[1] < rect.bottom) {
            o[1] = rect.top + rect.height() / 2;
            // left or right
            if (pointPos[0] > rect.left + rect.width() / 2) {
                o[0] = rect.right;
            } else {
                o[0] = rect.left;
            }
        } else {
            o[0] = rect.left + rect.width() / 2;
            // top or bottom
            if (pointPos[1] > rect.top) {
                o[1] = rect.bottom;
            } else {
                o[1] = rect.top;
            }
        }
        return o;
    }

    public void setID(String id) {
        if (id != null) {
            this.id = id;
        }
    }

    public int[] getPosition(ControlPoint controlPoint) {
        // Matched by identity; a control point belonging to another link yields null.
        if (controlPoint == sourcePoint) {
            return getOriginPosition();
        } else if (controlPoint == destPoint) {
            return getEndPosition();
        } else {
            return null;
        }
    }

    public void applyBounds() {
        // Same effect as invalidate: the graphic is flagged dirty.
        graphic.dirty = true;
    }

    public void setState(int state) {
        this.state = state;
        // The graphic receives the same state value, so both stay in step.
        graphic.setState(state);
    }

    public int getState() {
        return state;
    }

    public boolean isValid() {
        // Fails for unresolved endpoints and for a link from a node to itself; toXML writes
        // nothing for such links.
        return getSourceNode() != null && getDestinationNode() != null
                && !getSourceID().equals(getDestinationID());
    }

    public int getColour() {
        // Without an own colour this reads the source node's style, so the source must resolve.
        return colour == null ? getSourceNode().style.colour : colour;
    }

    public Rect getSourceRect() {
        NodeModel sourceNode = getSourceNode();
        Rect rect;
        if (sourceNode == null) {
            // An unresolved node yields an empty Rect at the origin.
            rect = new Rect();
        } else if (sourceNode.isVisible()) {
            // bounds not laid out yet, position the nodes first
            if (sourceNode.absBounds.isEmpty()) {
                // Positions are computed through the node's dock when its bounds are still empty,
                // so the returned bounds are filled in.
                sourceNode.dock.setNodePositions(null);
            }
            rect = getSourceNode().absBounds;
        } else {
            // A hidden node borrows the bounds of the graphic of lastVisible()'s pDock, so the
            // link ends there instead.
            rect = getSourceNode().lastVisible().pDock.graphic.absBounds;
        }
        return rect;
    }

    public Rect getDestinationRect() {
        NodeModel destNode = getDestinationNode();

        Rect rect;
        if (destNode == null) {
            rect = new Rect();
        } else if (destNode.isVisible()) {
            // bounds not laid out yet, position the nodes first
            if (destNode.absBounds.isEmpty()) {
                destNode.dock.setNodePositions(null);
            }
            rect = getDestinationNode().absBounds;
        } else {
            rect = getDestinationNode().lastVisible().pDock.graphic.absBounds;
        }
        return rect;
    }

    public Rect getRect(NodeModel node) {
        // Destination is checked first, so a node at both ends gets the destination rect; any
        // other node gets null.
        return node == getDestinationNode() ? getDestinationRect()
                : node == getSourceNode() ? getSourceRect() : null;
    }

    /** return the link id */
    public String getID() {
        return id;
    }

    /** return the style id of this link */
    public String getStyleId() {
        // For example "ID_0427381605style".
        return id + "style";
    }
}
