/*
 * Holds one node of a mind-map tree: its text, note, link, style, task and the docks that connect
 * it to its parent and its children. addSub attaches a child to one of this node's docks, chosen
 * from the child's horizontal position, then pushes that dock's direction down the child's
 * subtree; removeSub undoes the join. applyStyle swaps the drawing graphic to match style.graphic
 * and restyles every dock, and setMaster adds a second dock, sDock, which takes the children on
 * the negative-direction side. toXML writes the node and its subtree recursively as Freemind-style
 * node elements, and getUp, getDown, getLeft and getRight move between nodes by walking dock
 * joins.
 */
package net.evvonor.models;

import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import net.evvonor.App;
import net.evvonor.UriHelper;
import net.evvonor.file.formats.Freemind;
import net.evvonor.views.graphics.DockGraphic;
import net.evvonor.views.graphics.DockSpiderGraphic;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeGraphic;
import net.evvonor.views.graphics.NodeMasterGraphic;
import net.evvonor.views.graphics.NodeOvalGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.URIUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class NodeModel extends Model implements Serializable, ICollisionModel {
	
	private static final String TAG = "NodeModel";
	private static final long serialVersionUID = 1L;
	/**
	 * getCentrePoisition adds half of bounds' size to absBounds' corner, so bounds supplies the
	 * size and absBounds the position on the map.
	 */
	public Rect bounds, absBounds, visibleBounds;
	
	public NodeGraphic graphic;
	/**
	 * Starts as a random "ID_" value from generateID; an INodeIDSetter may replace it, and
	 * copyNode sets it to null.
	 */
	private String id;	
	private String text;
	private String meisterId;
	private TaskModel mTask;
	private boolean dead;
	
	/**
	 * Holds one of the NodeState codes; toXML writes SELECTED="true" only for NodeState.SELECTED.
	 */
	public int state = NodeState.NONE;
	
	/**
	 * pDock is this node's own dock for children, dock is the parent's dock this node is joined to
	 * (null for the root), and sDock exists only while setMaster(true) is in effect.
	 */
	public DockModel pDock;
	public DockModel dock = null;
	public DockModel sDock = null;
	public NodeModel parentNode;
	/**
	 * Stays null while the node has no children; initSubNodes creates it and removeSub sets it
	 * back to null when the last child leaves.
	 */
	public ArrayList<NodeModel> subNodes;
	public int padding;
	public NodeStyle style;
	public MapStyle mapStyle;
	/**
	 * Lists pDock and, on a master node, sDock, so applyStyle and setMaster can restyle every dock
	 * in one loop.
	 */
	public ArrayList<DockModel> allDocks;
	
	//Listeners
	private OnAfterLayout layoutListener = null;
	private OnRenameListener renameListener = null;
	
	/**
	 * Freemind data
	 * */ 
	public String richContent;
	private String link = null;
	
	private boolean isNew = false;
	public boolean forcePosition = false;
	public boolean colourBand = false;
	
	/**
	 * Generic attributes which can be attached to any node
	 */
	private HashMap<String, String> mAttributes = null;

	/**
	 * Minimalistic node creation
	 * @param text text content
	 * @param map: associated mapstyle
	 * @param idSetter
	 */
	public NodeModel(String text, MapStyle map, INodeIDSetter idSetter) {
		this(text, true, map, idSetter);
	}
	
	
	/**
	 * @param label text label
	 * @param initNode if true attach a basic node graphic
	 * @param map mapstyle
	 * @param idSetter
	 */
	public NodeModel(String label, boolean initNode, MapStyle map, INodeIDSetter idSetter) {	
		// setText runs before any other field is set, and renameListener is still null here, so no
		// rename event fires during construction.
		setText(label);
		dead = false;
		pDock = new DockModel(this, 0);
		allDocks = new ArrayList<DockModel>();
		allDocks.add(pDock);
		
		style = new NodeStyle();
		mapStyle = map;		
		bounds = new Rect();
		absBounds = new Rect();
		visibleBounds = new Rect();
		
		if (initNode){
			//Init graphic data			
			graphic = new NodeBasicGraphic(this);			
		}
		subNodes = null;
		// The random ID is set first so the node always has an ID, even when no idSetter is passed
		// to replace it.
		String id = generateID();
		setID(id);
		if (idSetter != null)
			idSetter.setNodeID(this, false);
		richContent = null;
		isNew = false; 
	}
	
	/**
	 * Getters and setters
	 */
	public OnAfterLayout getLayoutListener() {
		return layoutListener;
	}

	public void setLayoutListener(OnAfterLayout layoutListener) {
		this.layoutListener = layoutListener;
	}

	public String getID() {
		return id;
	}
	
	public String getMJID(){
		// For "ID_1234567890" the digits "1234567890" are cut to "123456789", padded to
		// "0000000123456789" and Base64-encoded; a non-numeric suffix makes parseInt throw, and
		// the raw ID is returned instead.
		if (id.startsWith("ID_")){
			try {
				String temp =  getID().substring(3);
				// Digits past the ninth are dropped so the value stays within int range.
				if (temp.length() > 9)
					temp = temp.substring(0, 9);
				Integer tempNum = Integer.parseInt(temp);
				String padded = String.format("%016d", tempNum);
				return new String(Base64.encodeBase64(padded.getBytes()));
			}catch (Exception ex)
			{
				ex.printStackTrace();				
			}
		}
		return getID();
	}
	
	public void setMaster(boolean v){
		
		// Promoting a node adds sDock and gives every dock the spider graphic; demoting removes
		// sDock and gives every dock the plain dock graphic back.
		if (v) {
			// Text style (3) becomes master style (1)
			if (style.graphic == NodeTextGraphic.ID)
				style.graphic = NodeMasterGraphic.ID;
			// An existing sDock is kept, so calling this twice with true reuses it.
			if (sDock == null)
			sDock = new DockModel(this, -1);	
			if (!allDocks.contains(sDock))
				allDocks.add(sDock);
			style.textSize=16;
			Iterator<DockModel> dI = allDocks.iterator();
			while (dI.hasNext()){
				DockModel dock = dI.next();
				dock.GraphicClass = DockSpiderGraphic.class;
				dock.initGraphic();
			}
		}else{
			if (allDocks.contains(sDock))
				allDocks.remove(sDock);
			sDock = null;
			//Remove master dock
			Iterator<DockModel> dI = allDocks.iterator();
			while (dI.hasNext()){
				DockModel dock = dI.next();
				dock.GraphicClass = DockGraphic.class;
				dock.initGraphic();
			}
		}
		
	}
	
	public void setGraphic(NodeBasicGraphic graphic) {
		this.graphic = graphic;
		graphic.node = this;
	}	
	
	public void dead(){
		dead = true;
	}
	
	public boolean isDead(){		
		return dead;
	}
	
	public void applyStyle(){
		// For the master, oval and text codes the graphic is replaced only when its class differs,
		// so the current instance is kept; codes 4 and 5 leave the graphic unstyled, and any other
		// code always builds a fresh NodeBasicGraphic.
		switch (style.graphic) {
		case NodeMasterGraphic.ID: // master
			if (graphic == null){
				//Init a graphic					
				graphic = new NodeMasterGraphic(this);					
				graphic.resize();
			}else if (!NodeMasterGraphic.class.equals(graphic.getClass())) {
				graphic = new NodeMasterGraphic(this);							
				//Just make sure these variables are set'				
			    graphic.resize();
			}				
			graphic.applyStyle(style);
		break;
		case NodeOvalGraphic.ID: // oval
			if (graphic == null){
				//Init a graphic					
				graphic = new NodeOvalGraphic(this);					
				graphic.resize();
			}else if (!NodeOvalGraphic.class.equals(graphic.getClass())) {
				graphic = new NodeOvalGraphic(this);							
				//Just make sure these variables are set'				
			    graphic.resize();
			}				
			graphic.applyStyle(style);
			
		break;
		case NodeTextGraphic.ID: // text
			if (graphic == null){
				//Init a graphic					
				graphic = new NodeTextGraphic(this);					
				graphic.resize();
			}else if (!NodeTextGraphic.class.equals(graphic.getClass())) {
				graphic = new NodeTextGraphic(this);							
				//Just make sure these variables are set'				
			    graphic.resize();
			}				
			graphic.applyStyle(style);
			
		break;
		case 4:
		break;
			case 5:
			break;
		default:
			graphic = new NodeBasicGraphic(this);
			graphic.resize();
			graphic.applyStyle(style);
			break;
		}		
		//Apply style to docks
		Iterator<DockModel> dI = allDocks.iterator();
		while (dI.hasNext()){
			DockModel dock = dI.next();
			if (dock.graphic != null)
				dock.graphic.applyStyle();
		}
		//Tasks		
		if (mTask != null) {			
			mTask.getTaskGraphic().applyStyle(this.style);
		}		
	}
	
	public NodeModel(String label, NodeBasicGraphic g, MapStyle map, INodeIDSetter idSetter) {
		this(label, map, idSetter);
		setGraphic(g);		
	}	
	
	public void initSubNodes(){
		if (subNodes == null)
			subNodes = new ArrayList<NodeModel>();
	}
	
	public void addSub(NodeModel sub){
		// The parent link is set before the dock is chosen, and the contains check stops
		// addSub(int, NodeModel) from adding the child a second time.
		sub.parentNode = this;
		if (subNodes == null)
			initSubNodes();
		if (!subNodes.contains(sub))
			subNodes.add(sub);
		
		// Autodock
		if (sub.dock == null || (sub.dock != sDock && sub.dock != pDock)){
			if (sDock != null) //If it's master
			{
				// If node is at div then try and pick the smaller subtree
				if (sub.bounds.left == 0)
				{
					if (sDock.joins == null)
					{
						// If the parent dock has a subtree then put it in a sub-node
						if (pDock.joins != null)
						{
							sub.dock = sDock;
						}
						else
						{
							sub.dock = pDock;
						}
					}
					else
					{
						//Check if there's a dock subtree for us to look at
						if (pDock.joins == null)
						{
							sub.dock = pDock;
						}
						else if (sDock.joins.size() < pDock.joins.size())
						{
							sub.dock = sDock;		
						}
						else
						{
							sub.dock = pDock;
						}
					}
				}
				else if (sub.bounds.left < 0 )
				{
					sub.dock = sDock;					
				}
				else
				{
					sub.dock = pDock;
				}
				// The child's own dock takes the chosen side's direction so that its subtree lays
				// out the same way.
				sub.pDock.direction = sub.dock.direction; 	
			}
			else
			{
				// On a plain node, one child placed at a negative x turns the whole pDock to
				// direction -1.
				if (sub.bounds.left < 0) {
					pDock.direction=-1;		
				}
				
				sub.pDock.direction = pDock.direction;
				sub.dock =pDock;						
			}
		}
			
		// Does nothing here; it is called after the dock is chosen and before direction and join
		// are applied.
		collapseCheck(sub);
		//Set it's direction
		sub.setDirection(sub.dock.direction);		
		
		//Join
		sub.dock.join(sub);		
		
		
				
	}
	
	public void collapseCheck(NodeModel sub){
		
	};
	
	public void addSub(int index, NodeModel sub){
		if (subNodes == null)
			initSubNodes();
		// The child is placed at the index first, so the contains check in addSub(sub) skips
		// appending it again.
		subNodes.add(index, sub);
		//And
		addSub(sub);
	}
	
	public void addSubDirection(NodeModel sub, Integer direction){
		// A null direction leaves the dock to addSub's automatic choice; -1 selects sDock and any
		// other value selects pDock.
		if (direction!=null){
			if (direction == -1){
				sub.dock = sDock;
			}else
			{
				sub.dock = pDock;
			}
		}
		addSub(sub);
	}
	
	public void removeSub(NodeModel sub){
		// Requires sub to be a current child with a dock, since sub.dock and subNodes are
		// dereferenced without null checks.
		sub.dock.removeJoin(sub);
		subNodes.remove(sub);
		sub.parentNode = null;
		
		if (subNodes.size() == 0)
		{
			subNodes = null;		
		}
	}
	
	/**
	 * Looks up the neighbour in the parent's list. It returns null at either end of that list or
	 * when the node has no parent.
	 */
	public NodeModel nextSibling(){		
		if (parentNode!=null){
			if (parentNode.subNodes!=null){
				int wIndex = parentNode.subNodes.indexOf(this);
				if ((wIndex != parentNode.subNodes.size() - 1) && (wIndex != -1)){
					//valid index
					return parentNode.subNodes.get(wIndex + 1);
				}	
			}
		}
		return null;
	}
	
	public NodeModel prevSibling(){			
		if (parentNode!=null){
			if (parentNode.subNodes!=null){
				int wIndex = parentNode.subNodes.indexOf(this);
				// Index 0 means no earlier sibling, and -1 means this node is missing from the
				// parent's list.
				if ((wIndex != 0) && (wIndex != -1)){
					//valid index
					return parentNode.subNodes.get(wIndex - 1);
				}	
			}			
		}
		return null;
	}
	
	/**
	 * Recurses through the whole subtree and invalidates each pDock so that its layout is
	 * recomputed.
	 */
	public void setDirection(int direction){
		pDock.direction = direction;
		pDock.invalidate();
		if (subNodes != null){
			Iterator<NodeModel> sNodeI = subNodes.iterator();
			while (sNodeI.hasNext()){
				NodeModel sNode = sNodeI.next();
				sNode.setDirection(direction);
			}
		}
		
	}
	
	/**
	 * Works on the node passed in, not on this one: it detaches that node from its parent dock and
	 * resets and expands each of its docks.
	 */
	public void clearDock(NodeModel from) {
		from.dock = null;
		Iterator<DockModel> dI = from.allDocks.iterator();
		while (dI.hasNext()){
			DockModel dock = dI.next();
			dock.reset();
			dock.setCollapsed(false);
		}
	}

	public String toString(String indent){
		String temp = "";
		if (richContent!=null && richContent.length() > 0)
		{
			temp = String.format(" (%s)", richContent);
		}
		// A non-blank indent adds a comma, so with indent "  " and text "A" the result is "  , A",
		// and a note is appended in brackets.
		return String.format("%s%s %s%s", indent, (indent.trim().length() > 0  ? "," : ""), text, temp);
	}
	
	public void toXML(XmlSerializer ser, ILinkStorage data) throws Exception{
		try {
			ser.text("\n");
			ser.startTag("", "node");
			
			ser.attribute("", "ID", id );
			ser.attribute("", "TEXT", getText());
			// POSITION is written only for direct children of the root, as "left" when the dock
			// direction is negative.
			if ((parentNode != null)&&(parentNode.parentNode == null)) {
				ser.attribute("", "POSITION", (dock.direction >= 0) ? "right" : "left");
			}
			// toHexString drops leading zeros, so the substring keeps RGB only for colours whose
			// alpha byte is at least 0x10: 0xFF336699 gives "ff336699" and then "336699".
			String colour_temp = Integer.toHexString(style.textColour).substring(2,8);
			ser.attribute("", "COLOR", "#"+ colour_temp);
		
			ser.attribute("","STYLE", this.graphic.getClass().getSimpleName().toString());
			//Collapsed
			if (pDock != null){
				if (pDock.collapsed)
					ser.attribute("","FOLDED", "true");
			}
			if (state==NodeState.SELECTED)
				ser.attribute("","SELECTED", "true");	
			
			if ((getLink()!=null)&&(getLink().trim().length() > 0)){
				if (App.relativePaths){
					ser.attribute("", "LINK", Freemind.uriToFreemind(getLink()));
				}else
				    ser.attribute("","LINK", getLink());				
			}			
			
			// Font style
			if ((style.textSize != NodeStyle.TEXT_MEDIUM)||(style.textBold)||(style.textStrike)||(style.textItalic)) {
				ser.text("\n");
				ser.startTag("", "font");
				ser.attribute("", "NAME", "SansSerif");
				ser.attribute("", "SIZE", "" + style.textSize);
				if (style.textBold) ser.attribute("", "BOLD", "true");
				if (style.textStrike) ser.attribute("", "STRIKE", "true");
				if (style.textItalic) ser.attribute("", "ITALIC", "true");
				ser.endTag("", "font");
			}
			
			ser.text("\n");
			ser.startTag("", "edge");
			String edge_colour_temp = Integer.toHexString(style.colour).substring(2,8).toUpperCase();
			ser.attribute("", "COLOR", "#"+ edge_colour_temp);
			ser.endTag("", "edge");
			
			//Write icons
			if ((style.icons!=null)&&(style.icons.size() > 0)){
				Iterator<String> iI  = style.icons.iterator();
				while (iI.hasNext()){
					String icon = iI.next();
					ser.text("\n");
					ser.startTag("", "icon");
					try {
						ser.attribute("", "BUILTIN", icon);
					}catch(Exception ex){
						
					}
					ser.endTag("", "icon");
				}
			}
			
			// This rewrites the richContent field itself, and an empty note is stored back as null
			// so that no empty richcontent element is written.
			richContent = App.makeXMLSafe(richContent);
			
			if ((richContent!=null)&&(richContent.equals(""))){
				richContent = null;
			}
			if (this.richContent!=null){
				ser.text("\n");
				ser.startTag("", "richcontent");				
				ser.attribute("", "TYPE", "NOTE");
				ser.startTag("", "pre");
				ser.text(this.richContent);
				ser.endTag("", "pre");
				ser.endTag("", "richcontent");				
			}
			//Write links
			ArrayList<LinkModel> nodeLinks = data.getLinksFromSource(id);
			for (LinkModel link: nodeLinks){
				ser.text("\n");
				link.toXML(ser);						
			}
			
			if (subNodes!=null){
				Iterator<NodeModel> sI = subNodes.iterator();
				while (sI.hasNext()){
					NodeModel sNode = sI.next();
					sNode.toXML(ser, data);
				}					
			}			
			
			ser.text("\n");
			// Task values are written as attribute elements after the children but before the node
			// closes; the start and end dates are skipped when null.
			if (this.mTask != null) {
				if (mTask.getStart() != null)
					writeAttribute(ser, "task:start-date", App.prettyDate(mTask.getStart()));
				if (mTask.getEnd() != null)
					writeAttribute(ser, "task:end-date", App.prettyDate(mTask.getEnd()));
				writeAttribute(ser, "task:progress", new Integer(mTask.getProgress()).toString());
				writeAttribute(ser, "task:priority", new Integer(mTask.getPriority()).toString());
		    }
			
			ser.endTag("", "node");
		}catch (Exception ex)
		{
			// The exception is logged and then rethrown, so the caller still sees the failure.
			ex.printStackTrace();
			throw ex;
		}
		
	}
	
	private void writeAttribute(XmlSerializer ser, String title, String value) throws IOException {
		ser.text("\n");
		ser.startTag("", "attribute"); 
		ser.attribute("", "NAME", title);
		ser.attribute("", "VALUE", value);
		ser.endTag("", "attribute");
		ser.text("\n");
	}
	
	public NodeModel getUp(){
		NodeModel up = null;
		if (dock != null){
			//Get parent dock index
			ArrayList<NodeModel> docks = new ArrayList<NodeModel>(dock.joins.keySet());
			int index = docks.indexOf(this);
			if (index > 0){
				up = docks.get(index - 1); 
			}
		}
		return up;
	}
	
	public NodeModel getDown(){
		NodeModel up = null;
		if (dock != null){
			//Get parent dock index
			ArrayList<NodeModel> docks = new ArrayList<NodeModel>(dock.joins.keySet());
			int index = docks.indexOf(this);
			// The last key has no node below it, and a node missing from the joins (index -1) gets
			// null.
			int mIndex = docks.size() - 1;
			if ((index >= 0)&&(index < mIndex)){
				up = docks.get(index + 1); 
			}
		}
		return up;
	}
	
	public NodeModel getLeft(){
		
		// Examine current node
		if (this.dock != null) 
		{
			// A node on the right-hand side (direction >= 0) moves left to its parent; otherwise
			// it moves into its own children, picking the child found by getNodeBefore at its top
			// edge unless pDock is collapsed.
			if (this.dock.direction >= 0) return this.dock.node;
			if ((pDock != null)&&(!pDock.collapsed)) return pDock.getNodeBefore(bounds.top);
		}
		else if ((sDock!=null)&&(!sDock.collapsed)) 
		{
			return sDock.getNodeBefore(bounds.top);
		}
		return null;
	}
	
	public NodeModel getRight() {
		if (this.dock != null) 
		{
			// This mirrors getLeft: a node on the left-hand side moves right to its parent, and
			// the root moves into pDock's children.
			if (this.dock.direction == -1) return this.dock.node;
			if ((pDock != null)&&(!pDock.collapsed)) return pDock.getNodeBefore(bounds.top);
		}
		else if ((pDock!=null)&&(!pDock.collapsed)) 
		{
			return pDock.getNodeBefore(bounds.top);
		}
		return null;
		
	}
	
	//Returns the next node
	public NodeModel getNext(){	
		// Returns the first non-null result of up, down, left and right, in that order; each
		// lookup runs twice when it succeeds.
		if (getUp() != null)
			return getUp();
		if (getDown() != null)
			return getDown();
		if (getLeft() != null)
			return getLeft();
		if (getRight() != null)
			return getRight();
		return null;	
	}
	
	/*
	 * Writes a DOM node and its following siblings to the serializer
	 */
	   	
	public void dumpRichContent(Node parent, XmlSerializer ser){		
		if ((parent!=null) && (ser!=null)){
			Node mNext = null;			
			Node mCurrent = parent;				
			while (mCurrent != null){				
					try {
						// An element is written as a tag with its attributes and recurses into its
						// first child, and any other node type is written as text; the loop then
						// moves to the next sibling.
						short nt = mCurrent.getNodeType();
						if (nt == Element.ELEMENT_NODE){
							Element ele = (Element) mCurrent.cloneNode(true);					
							
							//Write Tag Detail
							ser.startTag("", ele.getTagName());
							NamedNodeMap attrs = ele.getAttributes();
							if (attrs !=null){
								for (int i=0;i<attrs.getLength();i++){
									Node attr = attrs.item(i);
									ser.attribute("", attr.getNodeName(), attr.getNodeValue());
								}
							}
							//Dump any inner items
							if (ele.getFirstChild() != null){
								Node child = ele.getFirstChild();
								dumpRichContent(child, ser);	
							}
							
							ele.getNodeValue();
							ser.endTag("", ele.getTagName());
						}else
						{
							ser.text(mCurrent.getNodeValue());
						}						
						try {
							mNext = mCurrent.getNextSibling();
						}catch (IndexOutOfBoundsException ex)
						{
							mNext = null;
						}
						mCurrent = mNext;
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure stops the walk at this level and leaves the output partly
						// written.
						return;
					}				
			}				
		}
	}
	
	//Style changes
	public void setStyle(NodeStyle style){
		this.style = style;	
		applyStyle();
	}


	public boolean hasNote() {		
		return (richContent!=null)&&(richContent.length() > 0);
	}	

	public boolean isDescendant(NodeModel node){
		// Walks up parentNode, so it is true when node is this node or one of its ancestors.
		if (this == node)
			return true;
		else if (parentNode!=null)
			return parentNode.isDescendant(node);
		return false;
	}
	
	/**
	 * Recursively works down the nodes dock and it's association(s)
	 * @return
	 */
	public boolean isVisible(){
		// The node is hidden when any dock on the chain up to the root is collapsed.
		if (dock!=null){
			if (dock.collapsed)
				return false;
			if (dock.node != null)
				return dock.node.isVisible();
		}
		return true;
	}
	
	/**
	 * maximally expands the specified node, works recursively through parents
	 */
	public void forceShow()
	{
		if (dock!=null){
			dock.setCollapsed(false);
			if (dock.node != null){
			    dock.node.forceShow();
			}
		}
	}
	
	/**
	 * Scans node & associated parents for the last visible node (required for layout routines when a sub-node is off screen)   
	 * @return
	 */
	public NodeModel lastVisible()
	{
		// isVisible is true whenever dock is null, so dock is non-null inside this branch.
		if (!isVisible())
		{
			if (dock.node != null) return dock.node.lastVisible();
			return null;
		}
		else
		{
			return this;
		}
	}
		
	//Cloning
	public NodeModel clone(boolean includeChildren) {
			// Each child is copied with copyNode and attached through addSub, which chooses its
			// dock again from the copy's bounds.
			NodeModel parent = copyNode();
			//Recursively copy tree
			if ((includeChildren)&&(subNodes != null)){
				Iterator<NodeModel> sI = subNodes.iterator();
				while (sI.hasNext()){
					NodeModel sub = sI.next();
					NodeModel subClone = sub.clone(true);
					parent.addSub(subClone);
				}
				return parent;
			}else
				return parent;						
	}	
	
	private NodeModel copyNode() {		
		//Create clone
		NodeModel clone = new NodeModel(this.getText(), this.mapStyle, null);		
		//Copy attributes
		clone.setID(null);
		clone.setStyle(new NodeStyle(style));
		
		if (this.getLink()!= null)
			clone.setLink(new String(this.getLink()), null);
		if (this.richContent != null)
			clone.richContent = new String(this.richContent);
		//Apply bounds to graphic
		clone.applyBounds(null);
		//Update bounds
		clone.graphic.resize();
		return clone;
	}
	
	/**
     * Sets an icon tag {icon} for this node
     * @param icon the name of the icon
     * @param apply set to false if you want to remove the icon
     */
	public void setIcon(String icon, boolean apply){
		//Add icon
		if (style.icons == null){
			style.initIcons();
		}
		//Add icon
		ArrayList<String>icons = style.icons;
		if (apply){
			//Add
			if (!icons.contains(icon))
				style.icons.add(icon);					
		
		}else
		{
			//Remove
			if (icons.contains(icon))
				style.icons.remove(icon);
			//Disable override if all icons have been removed
			if (style.icons.size() == 0){
				style.icons = null;
				graphic.iconGraphic = null;
			}
		}
		
		// The icon graphic is created lazily the first time the node has an icon.
		if ((style.icons != null)&&(style.icons.size() > 0)){
			//Do we need to init an iconGraphic
			if (graphic.iconGraphic == null)
			{
				graphic.initIconGraphic();
			}
		}
		graphic.resize();		
	}

	public void setNote(String resultNote) {
		this.richContent = resultNote;
		graphic.resize();
	}

	public void renameNode(String str) {
		//Update data
		setText(str);
		graphic.resize();						
	}

	/**
     * Returns a Rect that is to be collided against
     * Defaults to bounds
     * Override to customize behavior
     * @return Rect
     */
	@Override
	public Rect getCollisionRect() {
		//Default will test against absolute bounds
		return absBounds;
	}
	
	/**
     * Generates a pseudo random node id for new nodes
     * @return
     */
	public String generateID(){
		// This gives "ID_" followed by 10 random digits, each from 0 to 8 because nextInt(9) is
		// exclusive at 9.
		String id = "ID_";
		//Generate node id
		Random r = new Random();
		for (int i=0;i<10;i++){
			  id +=r.nextInt(9);
			 }
		return id;	
	}
	
	public void setID(String nodeID){
		this.id = nodeID;
	}
		
	@Override
	public boolean directCollision(int x, int y, int fatFinger){
		// fatFinger is ignored here, so only a point inside absBounds counts as a direct hit.
		Rect mRect = getCollisionRect();
		if (mRect == null)
			return false;
		else
		   return getCollisionRect().contains(x, y);
	}
	
	@Override
	public double nearCollision(int x, int y, int fatFinger){
		return App.nearCollision(getCollisionRect(), x, y, fatFinger);
	}
	
	public int[] getCentrePoisition(){
		// With absBounds.left = 100 and bounds 40 wide, ox = 100 + 20 = 120.
		int ox = absBounds.left + bounds.width()/2;
		int oy = absBounds.top + bounds.height()/2;
		return new int[]{ox,oy};
	}
	
	/**
	 * applies the bounding rect and raises events to the connection manager
	 * @param links LinkStorage object containing the links
	 */
	public void applyBounds(ILinkStorage links){
		if (graphic!=null){
		  // The graphic applies its bounds first, so links read the updated bounds when they are
		  // repositioned.
		  graphic.doApplyBounds();
		}
		if (links!=null)
		{
			//Apply to all links
			ArrayList<LinkModel> nl = links.getLinks(this.id);
			Iterator<LinkModel> mI = nl.iterator();
			while (mI.hasNext())
			{
				LinkModel link = mI.next();
				link.applyBounds();
			}
		}
	}
		
	public boolean doSearch(String str) 
	{
		boolean match = false;
		if (str!=null){
			// Only the text and the note are lower-cased, so str must already be lower-case to
			// match mixed-case content.
			if (this.getText().toLowerCase().contains(str)){
				match = true;
			}else if ((richContent!=null)&&(richContent.toLowerCase().contains(str))){
				match = true;
			}				
		}
		return match;
	}
	
	public interface OnAfterLayout{
		void onAfterLayout(NodeModel sender);
	}


	public String getText() {
		// Never returns null: a null text reads as an empty string.
		return (text == null) ? new String() : text;
	}


	public void setText(String text) {
		this.text = (text == null) ?  new String() : text;
		if (renameListener!=null){
			renameListener.onRename(this);
		}
		
	}


	public String getMeisterId() {
		return meisterId;
	}


	public void setMeisterId(String meisterId) {
		this.meisterId = meisterId;
	}
	
	public interface OnRenameListener {
		boolean onRename(NodeModel sender);
	}


	public OnRenameListener getRenameListener() {
		return renameListener;
	}


	public void setRenameListener(OnRenameListener renameListener) {
		this.renameListener = renameListener;
	}
	
	public NodeModel getRoot() {
		if (dock == null)
			return this;
		else
			return dock.node.getRoot();
	}
	
	public String getAbsLink(ResourceModel resource) {
		String url = getLink();
		if ((url.toLowerCase().startsWith("file:"))&&(!url.toLowerCase().startsWith("file://"))) {
			File file = new File(resource.getFile().getParent());
			String base = url.substring(5);
			base = Uri.encode(base);
							
			URI baseuri = file.toURI();
			URI absuri = URIUtils.resolve(baseuri, base);
			url = absuri.toString();
			if (!url.startsWith("file://"))
				url = url.replaceFirst("file:", "file://");
			url = Uri.decode(url);
		}
		return url;
	}


	public String getLink() {
		return link;
	}


	/*
	 * Converts file links into relative paths when relative paths are enabled.
	 */
	public void setLink(String url, ResourceModel resource) {		
		if ((App.relativePaths)&&(url!=null)){
			//Check protocol
			if (url.contains(":")){
				if ((url.toLowerCase().contains("file://")) &&(App.relativePaths)){
					//Convert to relative					
					String rPath = UriHelper.asRelativePath(url, resource);
					rPath = UriHelper.androidizeUri(rPath);
					Log.i("LINK CONVERT", "Relative Link:" + rPath);
					url = rPath;
				}
			}else
			{
				throw new IllegalArgumentException("Invalid link uri:" + url);
			}
		}
		this.link = url;
	}


	public Collection<String> extractHyperlinks(Collection<String> links, MapModel map) {
		if (getLink() != null)
			links.add(getAbsLink(map.resource));
		if (subNodes != null){
			Iterator<NodeModel> sI = subNodes.iterator();
			while (sI.hasNext()){
				NodeModel sub = sI.next();
				sub.extractHyperlinks(links, map);
			}
			return links;
		}else
			return links;
	}


	public boolean isNew() {
		return isNew;
	}


	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}


	public void setColourBand() {
		colourBand = true;
		if (subNodes != null){
			Iterator<NodeModel> sI = subNodes.iterator();
			while (sI.hasNext()){
				NodeModel sub = sI.next();
				// The band spreads only to children with the same colour as this node, and on down
				// through their matching children.
				if (sub.style.colour == style.colour)
					sub.setColourBand();
			}
		}
	}


	public void unsetColourBand() {
		colourBand = false;
		if (subNodes != null){
			Iterator<NodeModel> sI = subNodes.iterator();
			while (sI.hasNext()){
				NodeModel sub = sI.next();
				// Only children that are currently banded are cleared, which stops the walk where
				// a band ended.
				if (sub.colourBand)
					sub.unsetColourBand();
			}
		}		
	}

	public TaskModel getTask() {
		return mTask;
	}

	public void setTask(TaskModel mTask) {
		this.mTask = mTask;
	}

	public HashMap<String, String> getAttributes() {
		return mAttributes;
	}

	public void setAttributes(HashMap<String, String> mAttributes) {
		this.mAttributes = mAttributes;
	}


}
