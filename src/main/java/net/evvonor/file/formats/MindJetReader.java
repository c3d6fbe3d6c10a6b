/*
 * Reads a MindJet map into the application's MapModel. extract() unpacks document.xml from the
 * zipped map file and repoints the resource at it, so openMap() can then parse that XML with DOM.
 * readMap() walks the root's children: the OneTopic branch goes recursively through readTopic()
 * and readNode() into a StagingNode tree, and the Relationships branch becomes StagingLink objects
 * on a StagingMap. Every walk classifies DOM nodes with identify(), which matches on lower-cased
 * tag names with the namespace prefix removed. Colour attributes pass through string2Colour()
 * after their first two hex digits are dropped.
 */
package net.evvonor.file.formats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.App;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.models.StagingLink;
import net.evvonor.models.StagingMap;
import net.evvonor.models.StagingNode;
import net.evvonor.models.StagingTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A rather quick and nasty
 * exception laden read of
 * a mindjet file.
 * 
 *
 */
public class MindJetReader {

	/**
	 * Node kinds that identify() can return; UNKOWN covers every non-element node and every tag it
	 * does not recognise.
	 */
	private enum NTYPE {
		MAP,
		NODE,
		NODE_NOTES,
		NODE_FONT_STYLE,
		SUB_TOPICS,
		SUB_NODES,
		NODE_TEXT,
		ONE_TOPIC,
		ATTRIBUTE,
		UNKOWN,
		RELATIONSHIPS,
		RELATIONSHIP,
		CONNECTION_GROUP,
		NODE_OFFSET,
		COLLAPSED,
		VIEW_GROUP,
		SUB_TOPIC_SHAPE,
		TOPIC_COLOR,
		ICON_GROUP,
		MAP_STYLE,
		BACKGROUND_COLOUR,
		HYPERLINK,
		TASK
	}
	
	
	public MindJetReader() {
		
	}
	
	/**
	 * Parses the resource's file as UTF-8 XML and builds a model from it; headerOnly is passed
	 * down so that sub-topic branches are skipped. Any Exception during parsing or model building
	 * is printed and turns into a null result, while OutOfMemoryError is rethrown to the caller.
	 */
	public MapModel openMap(ResourceModel mRes, boolean headerOnly) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the map file
		try {
			// If the factory rejects these features, the exception is printed and parsing goes on
			// with the factory defaults.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		MapModel mapReturned = null;
		InputStreamReader reader = null;
		InputSource iSource;
		try  {
			// Passing a character stream to InputSource makes the parser read the characters this
			// reader decodes as UTF-8, instead of detecting the encoding from the bytes.
			reader = new InputStreamReader(new FileInputStream(mRes.getFile()),"UTF8");

			iSource = new InputSource(reader);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(iSource);
			mapReturned = readMap(doc, headerOnly, mRes);
			// Only reached when readMap returned normally, so the resource link is set only on a
			// map that was built.
			mapReturned.resource = mRes;
		} catch (Exception ex) {
			ex.printStackTrace();
			mapReturned = null;
		} catch (OutOfMemoryError e){
			throw e;
		}finally{
			// The reader is closed on success and on failure alike; reader stays null if the
			// FileInputStream could not be opened.
			if (reader != null) {
				reader.close();
			}
			System.gc();
		}
		return mapReturned;
	}

	/**
	 * Treats the resource's file as a zip archive and writes its document.xml entry to a new
	 * .xmmap file under App.filePath. On success the resource points at that file, so openMap
	 * should be called after this. Zip and IO errors are printed and rethrown.
	 */
	public void extract(ResourceModel mRes) throws Exception {
		File file = mRes.getFile();
		File xmmap = null;
		ZipFile zFile;
		try {
			zFile = new ZipFile(file);
		
			// Extract document.xml into a map file named after the zip file
			String dest = file.getName().trim();
			// Uses the file name up to its first dot as the base name, e.g. "Plan.v2.mmap" becomes
			// "Plan", which App.uniqueFilename turns into a name ending in ".xmmap".
			dest = App.uniqueFilename(file.getName()
					.substring(0, file.getName().indexOf(".")).trim(), ".xmmap");
			
			
			xmmap = new File(App.filePath + dest);
			ZIPUtil.extract(zFile, xmmap, "document.xml");
			// A missing output file after extraction counts as a failure, and the resource is left
			// pointing at the zip.
			if (!xmmap.exists()) {
				throw new Exception("Fail");
			}
			// From here on, mRes refers to the extracted XML and not to the archive.
			mRes.setFile(xmmap);
		} catch (ZipException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Read a model from a document node
	 * 
	 * @param doc
	 *            node to read from
	 * @param headerOnly 
	 * 
	 * @return
	 */

	public MapModel readMap(Document doc, boolean headerOnly, ResourceModel resourceModel) {
		// Only direct children of the root element are examined; deeper content is reached through
		// the readers called from the switch.
		Node root = doc.getDocumentElement(); // The map
		Node node = root.getFirstChild();
		ArrayList<StagingNode> firstTopic = null;
		StagingMap map = new StagingMap(resourceModel);

		while (node != null) {
			switch (identify(node)) {
			case ONE_TOPIC:
				if (node.hasChildNodes()) {
					// If more than one OneTopic element occurs, the last one read replaces the
					// list from earlier ones.
					firstTopic = readTopic(node.getFirstChild(), headerOnly);
				}
				break;
			case RELATIONSHIPS:
				if (node.hasChildNodes()) {
					readRelationships(node.getFirstChild(), map);
				}
				break;
			case NODE:
				break;
			case NODE_TEXT:
				break;
			case NODE_NOTES:
				break;
			case RELATIONSHIP:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPICS:
				break;
			case ATTRIBUTE:
				break;
			case MAP:
				break;
			case CONNECTION_GROUP:
				break;
			case NODE_FONT_STYLE:
				break;
			case NODE_OFFSET:
				break;
			case COLLAPSED:
				break;
			case MAP_STYLE:
				break;
			case VIEW_GROUP:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case TOPIC_COLOR:
				break;
			case ICON_GROUP:
				break;
			case UNKOWN:
				break;
			default:
				break;
			}
			try {
				// Any IndexOutOfBoundsException from the sibling step ends the walk, just like
				// running out of siblings.
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		// Only the first topic read under OneTopic becomes the map's master node; any further
		// topics in that list are not added.
		map.addMaster(firstTopic.get(0));
		return map.toMapModel();
	}

	/**
	 * Collects a StagingNode for each Topic element among xNode and its following siblings,
	 * keeping their document order. Topics that readNode rejects because they have no children are
	 * left out, so the list can be empty but is never null.
	 */
	private ArrayList<StagingNode> readTopic(final Node xNode, boolean headerOnly) {
		Node node = xNode;
		ArrayList<StagingNode> nodes = new ArrayList<StagingNode>();
		StagingNode returnedNode;
		while (node != null) {
			switch (identify(node)) {
			case NODE:
				returnedNode = readNode(node, new StagingNode(), headerOnly);
				if (returnedNode != null) {
					nodes.add(returnedNode);
				}
				break;
			case ATTRIBUTE:
				break;
			case CONNECTION_GROUP:
				break;
			case MAP:
				break;
			case NODE_FONT_STYLE:
				break;
			case NODE_NOTES:
				break;
			case NODE_TEXT:
				break;
			case RELATIONSHIP:
				break;
			case RELATIONSHIPS:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPICS:
				break;
			case ONE_TOPIC:
				break;
			case UNKOWN:
				break;
			case NODE_OFFSET:
				break;
			case COLLAPSED:
				break;
			case MAP_STYLE:
				break;
			case VIEW_GROUP:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case TOPIC_COLOR:
				break;
			case ICON_GROUP:
				break;
			default:
				break;
			}
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		return nodes;
	}

	/**
	 * Read the attributes of a node
	 * 
	 * @param xNode
	 *            the node as read from the file
	 * @param stagingNode
	 *            the node being built up for the model
	 * @param headerOnly 
	 * @return a single node model
	 */
	private StagingNode readNode(final Node xNode, StagingNode stagingNode, boolean headerOnly) {
		NamedNodeMap attrs;
		Node attr;

		attrs = xNode.getAttributes();

		attr = attrs.getNamedItem("OId");
		if (attr != null) {
			String sID = attr.getNodeValue();
			if (sID.length() > 0) {
				stagingNode.setAttribute(StagingNode.Attribute.NODE_ID, attr.getNodeValue());
			}
		}

		if (!xNode.hasChildNodes()) {
			stagingNode = null;
		} else {
			Node node = xNode.getFirstChild();
			while (node != null) {
				switch (identify(node)) {
				case TOPIC_COLOR:
					readTopicColor(node, stagingNode);
					break;
				case MAP:
					break;
				case NODE:
					break;
				case NODE_FONT_STYLE:
					readNodeFontStyle(node, stagingNode);
					break;
				case NODE_NOTES:
					readNodeNotes(node, stagingNode);
					break;
				case NODE_TEXT:
					// The PlainText attribute supplies the topic text; when it is absent TEXT is
					// set to an empty string, so the attribute is always present after a Text
					// element.
					Node attr1 = node.getAttributes().getNamedItem("PlainText");
					if (attr1 != null) {
						stagingNode.setAttribute(StagingNode.Attribute.TEXT, attr1.getNodeValue());
					} else {
						stagingNode.setAttribute(StagingNode.Attribute.TEXT, "");
					}
					if (node.hasChildNodes()) {
						// Font styling can sit inside the Text element as FontRange children, so
						// those are read here as well as at topic level.
						readNodeText(node.getFirstChild(), stagingNode);
					}
					break;
				case RELATIONSHIP:
					break;
				case RELATIONSHIPS:
					break;
				case SUB_NODES:
					break;
				case SUB_TOPICS:
					if (node.hasChildNodes() && !headerOnly) {
						ArrayList<StagingNode> subTopic;
						// Recursion: each sub-topic goes back through readTopic and readNode, so
						// the depth of the tree follows the XML nesting.
						subTopic = readTopic(node.getFirstChild(), headerOnly);
						if (subTopic != null) {
							stagingNode.addSubnodes(subTopic);
						}
					}
					break;
				case ONE_TOPIC:
					break;
				case ATTRIBUTE:
					break;
				case CONNECTION_GROUP:
					break;
				case UNKOWN:
					break;
				case NODE_OFFSET:
					readNodeOffset(node, stagingNode);
					break;
				case COLLAPSED:
					break;
				case VIEW_GROUP:
					readViewGroup(node, stagingNode);
					break;
				case SUB_TOPIC_SHAPE:
					readSubTopicShape(node, stagingNode);
					break;
				case ICON_GROUP:
					readIconsGroup(node, stagingNode);
					break;
				case MAP_STYLE:
					break;
				case HYPERLINK:
					readNodeHyperlink(node, stagingNode);
					break;
				case TASK:
					readTask(node, stagingNode);
					break;
				default:
					break;
				}
				
				// Remove the children of each node once it has been read
				while (node.hasChildNodes()) {
					// After a child element has been read, its own subtree is detached. The child
					// stays in place, so getNextSibling below still moves on correctly, but the
					// DOM shrinks as the walk goes on.
					node.removeChild(node.getFirstChild());
				}

				try {
					node = node.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					node = null;
				}
			}
		}
		return stagingNode;
	}

	/**
	 * Read task data
	 * @param xNode
	 * @param stagingNode
	 */
	private void readTask(Node xNode, StagingNode stagingNode) {
		NamedNodeMap attributes = xNode.getAttributes();
		Node aPercentage = attributes.getNamedItem("TaskPercentage");
		Node aPriority = attributes.getNamedItem("TaskPriority");
		Node aStart = attributes.getNamedItem("StartDate");
		Node aEnd = attributes.getNamedItem("DeadlineDate");
		attributes.getNamedItem("DurationHours");
		attributes.getNamedItem("DurationMinutes");
		
		StagingTask task = new StagingTask();
		
		if (aStart != null) {
			task.setAttribute(StagingTask.Attribute.START, aStart.getNodeValue());
		}
		
		if (aEnd != null) {
			task.setAttribute(StagingTask.Attribute.END, aEnd.getNodeValue());
		}
		
		if (aPercentage != null) {
			task.setAttribute(StagingTask.Attribute.PROGRESS, aPercentage.getNodeValue());
		}
		
		if (aPriority != null) {
			// A priority whose parse fails yields null, and PRIORITY is then simply not set.
			Integer pri = getTaskPriority(aPriority.getNodeValue());
			if (pri != null) {
				task.setAttribute(StagingTask.Attribute.PRIORITY, pri.toString());
			}
		}
		
		stagingNode.setTask(task);
	}
	
	/**
	 * Get the trailing number of a MindJet priority nm, i.e. "urn:mindjet:Priority1" => 1
	 * @param pri mindjet priority string
	 * @return integer priority or null for no priority or error
	 */
	private Integer getTaskPriority(String pri) {
		Integer priority = null;
		
		if (pri == null) {
			return priority;
		}
		
		if (pri.trim().length() == 0) {
			return priority;
		}
		
		try {
			priority = new Integer(pri.substring(pri.length() - 1, pri.length()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return priority;
	}

	
	/**
	 * DOM getAttribute gives an empty string when Url is absent, so HYPERLINK is then set to ""
	 * instead of being left unset.
	 */
	private void readNodeHyperlink(Node xNode, StagingNode stagingNode) {
		String url = ((Element)xNode).getAttribute("Url");
		
		stagingNode.setAttribute(StagingNode.Attribute.HYPERLINK, url);
		
	}
	
	/**
	 * Searches all descendant ap:Icon elements and translates each IconType through
	 * App.tsIconMapping. Icon types with no mapping are skipped, and setAttribute(ICONS, ...) is
	 * called once for each mapped icon.
	 */
	private void readIconsGroup(Node xNode, StagingNode stagingNode) {
		NodeList icons;
		icons = ((Element)xNode).getElementsByTagName("ap:Icon");
		if (icons != null) {
			for (int i = 0; i < icons.getLength(); i++) {
				String icon = ((Element)icons.item(i)).getAttribute("IconType");
				
				String tsIcon = App.tsIconMapping.get(icon);
				if (tsIcon != null) {
					stagingNode.setAttribute(StagingNode.Attribute.ICONS, tsIcon);
				}
								
			}
		}
		
	}

	/**
	 * Uses FillColor as the node colour unless it is missing, opaque white or opaque black; in
	 * that case LineColor is tried under the same test. If both fail, COLOR is left unset.
	 */
	private void readTopicColor(Node xNode, StagingNode stagingNode) {
		Integer colour;
		
		colour = readColour(xNode, "FillColor");
		
		if ((colour != null) && (colour != 0xFFFFFFFF) && (colour != 0xFF000000)) {
			stagingNode.setAttribute(StagingNode.Attribute.COLOR, colour);
		} else {
			colour = readColour(xNode, "LineColor");
			if ((colour != null) && (colour != 0xFFFFFFFF) && (colour != 0xFF000000)) {
				stagingNode.setAttribute(StagingNode.Attribute.COLOR, colour);
			}
		}
	}

	/**
	 * Returns null when the attribute is absent; otherwise drops the first two hex digits and
	 * converts the rest. For example "FF00FF00" becomes "00FF00" and then 0xFF00FF00.
	 */
	private Integer readColour(Node xNode, String attr) {
		Node aColor;
		NamedNodeMap attributes = xNode.getAttributes();
		Integer colour = null;
		aColor = attributes.getNamedItem(attr);
		if (aColor != null) {
			String sColour = aColor.getNodeValue().substring(2); // Discard mindjet alpha channel
			colour = string2Colour(sColour);
		}
		
		return colour;

	}

	/**
	 * Read Sub-topic shape data.
	 * 
	 * @param xNode
	 * @param stagingNode
	 */
	private void readSubTopicShape(Node xNode, StagingNode stagingNode) {
		// The shape value is stored as the raw attribute string.
		Node sShape = xNode.getAttributes().getNamedItem("SubTopicShape");
		if (sShape != null) {
			stagingNode.setAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE, sShape.getNodeValue());
		}
		
	}

	/**
	 * TODO:- Can text be more than one node?
	 * 
	 * @param xNode
	 * @param stagingNode
	 */
	private void readNodeText(Node xNode, StagingNode stagingNode) {
		Node node = xNode;

		while (node != null) {
			switch (identify(node)) {
			case NODE_FONT_STYLE:
				readNodeFontStyle(node, stagingNode);
				break;
			}
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
	}

	/**
	 * Marks the node collapsed when the first ap:Collapsed descendant has a Collapsed attribute at
	 * all. The attribute's value is not checked, so any value, including "false", sets COLLAPSED
	 * to "true".
	 */
	private void readViewGroup(Node xNode, StagingNode stagingNode) {
		NodeList collapsedList;
		Node aCollapsed;
		if (xNode.hasChildNodes()) {
			collapsedList = ((Element)xNode).getElementsByTagName("ap:Collapsed");
			if (collapsedList.getLength() > 0) {
				aCollapsed = ((Element)collapsedList.item(0)).getAttributeNode("Collapsed");
				if (aCollapsed != null) {
					stagingNode.setAttribute(StagingNode.Attribute.COLLAPSED, "true");
				}
			}
		}

	}
	
	/**
	 * Gathers the text content of the notes group through one of two helpers, chosen by
	 * App.supportsGetTextContent(). The untrimmed length decides whether to store the note, and
	 * the stored value is trimmed.
	 */
	private void readNodeNotes(Node xNode, StagingNode stagingNode) {
		if (xNode.hasChildNodes()) {
			String note;
			if (App.supportsGetTextContent()) {
				note = GetSetXmlText.getInstance().getText(xNode);
			} else {
				note = XMLUtil.getText(xNode);
			}
			if (note.length() > 0) {
				stagingNode.setAttribute(StagingNode.Attribute.NODE_NOTES, note.trim());
			}
		}
	}

	/**
	 * CX and CY are copied independently as raw strings, so a node can end up with only one offset
	 * axis.
	 */
	private void readNodeOffset(Node xNode, StagingNode stagingNode) {
		NamedNodeMap attrs;
		Node aCX;
		Node aCY;

		attrs = xNode.getAttributes();
		aCX = attrs.getNamedItem("CX");
		aCY = attrs.getNamedItem("CY");

		if (aCX != null) {
			stagingNode.setAttribute(StagingNode.Attribute.OFFSET_X,
					aCX.getNodeValue());
		}
		
		if (aCY != null) {
			stagingNode.setAttribute(StagingNode.Attribute.OFFSET_Y,
					aCY.getNodeValue());
		}

	}

	/**
	 * Read text style data for one Node
	 * 
	 * @param xNode
	 * @param stagingNode
	 */
	private void readNodeFontStyle(Node xNode, StagingNode stagingNode) {
		NamedNodeMap attrs;
		Node aColour;
		Node aSize;
		Node aBold;
		Node aItalic;
		Node aStrike;

		attrs = xNode.getAttributes();
		aColour = attrs.getNamedItem("Color");
		aSize = attrs.getNamedItem("Size");
		aBold = attrs.getNamedItem("Bold");
		aItalic = attrs.getNamedItem("Italic");
		aStrike = attrs.getNamedItem("Strikethrough");

		if (aSize != null) {
			String sSize = aSize.getNodeValue();
			float size = new Float(sSize).floatValue();
			int diff = 0;
			int min = 2;
			diff = Math.max(min, diff);
			size += diff;

			stagingNode.setAttribute(StagingNode.Attribute.FONT_SIZE, Float.valueOf(size));
		}
		if (aColour != null) {
			String sColour = aColour.getNodeValue().substring(2); // Discard mindjet alpha channel
			// Colour follows the same alpha-dropping rule as readColour, e.g. "FF336699" becomes
			// 0xFF336699.
			stagingNode.setAttribute(StagingNode.Attribute.FONT_COLOUR, Integer.valueOf(string2Colour(sColour)));
		}
		if (aBold != null) {
			String sBoolean = aBold.getNodeValue();
			stagingNode.setAttribute(StagingNode.Attribute.FONT_BOLD, new Boolean(sBoolean));
		}

		if (aItalic != null) {
			String sBoolean = aItalic.getNodeValue();
			stagingNode.setAttribute(StagingNode.Attribute.FONT_ITALIC, new Boolean(sBoolean));
		}

		if (aStrike != null) {
			String sBoolean = aStrike.getNodeValue();
			stagingNode.setAttribute(StagingNode.Attribute.FONT_STRIKE, new Boolean(sBoolean));
		}

	}

	/**
	 * Turns each Relationship element that has children, among xNode and its following siblings,
	 * into a StagingLink and adds it to the map, even when readLink filled in only some of its
	 * attributes.
	 */
	private void readRelationships(Node xNode, StagingMap map) {
		Node node = xNode;

		while (node != null) {
			switch (identify(node)) {
			case RELATIONSHIP:
				if (node.hasChildNodes()) {
					StagingLink link = new StagingLink();
					readLink(node, link);
					map.addLink(link);
				}
				break;
			
			}
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}

	}

	/**
	 * Read the map background colour. Currently unused.
	 * 
	 * @param xNode
	 * @param map
	 */
	private void readMapStyle(Node xNode, StagingMap map) {
	
		Node node = xNode;
		
		while (node != null) {
			switch(identify(node)) {
			case BACKGROUND_COLOUR:
				Element bgNode = (Element)node;
				if (bgNode.hasAttribute("FillColor")) {
					String sColour = bgNode.getAttribute("FillColor").substring(2);
					int iColour = string2Colour(sColour);
					map.setAttribute(StagingMap.Attribute.BG_COLOUR, Integer.valueOf(iColour));
				}
			}
			
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
	}
	
	/**
	 * Reads the descendant ConnectionGroup elements in document order. The first group (i == 0)
	 * fills the source end of the link and every later group fills the destination end, so with
	 * more than two groups the last one wins. Each group's first Connection element supplies the
	 * end point, its arrow shape and the referenced node id.
	 */
	private void readLink(Node xNode, StagingLink link) {
		Element eNode = (Element) xNode;
		NodeList linkPoints = eNode.getElementsByTagName("ap:ConnectionGroup");
		for (int i = 0; i < linkPoints.getLength(); i++) {
			Element cgNode = (Element) linkPoints.item(i);
			NodeList connectionList = cgNode
					.getElementsByTagName("ap:Connection");
			NodeList connectionStyleList = cgNode.getElementsByTagName("ap:ConnectionStyle");
			Element cNode = (Element) connectionList.item(0);
			Element cStyleNode = null;
			if (connectionStyleList.getLength() > 0) {
				cStyleNode = (Element) connectionStyleList.item(0);
			}
			
			if (cNode.hasAttributes()) {
				NamedNodeMap attrs = cNode.getAttributes();
				Node cx = attrs.getNamedItem("CX");
				Node cy = attrs.getNamedItem("CY");

				if (cx != null && cy != null) {
					// Coordinates are parsed as floats, multiplied by StagingLink.MJ_SCALE_FACTOR
					// and cut to int by intValue, which truncates toward zero.
					if (i == 0) { // Source node
						link.setAttribute(StagingLink.Attribute.SOURCE_X,
								Integer.valueOf(new Float(
										new Float(cx.getNodeValue()).floatValue() * StagingLink.MJ_SCALE_FACTOR)
										.intValue()));
						link.setAttribute(StagingLink.Attribute.SOURCE_Y,
								Integer.valueOf(new Float(
										new Float(cy.getNodeValue()).floatValue() * StagingLink.MJ_SCALE_FACTOR)
										.intValue()));
					} else { // Destination node
						link.setAttribute(StagingLink.Attribute.DEST_X,
								Integer.valueOf (new Float(
										new Float(cx.getNodeValue()).floatValue() * StagingLink.MJ_SCALE_FACTOR)
										.intValue()));
						link.setAttribute(StagingLink.Attribute.DEST_Y,
								Integer.valueOf (new Float(
										new Float(cy.getNodeValue()).floatValue() * StagingLink.MJ_SCALE_FACTOR)
										.intValue()));
					}
				}
			}
			
			if (cStyleNode != null) {
				Node aArrow = cStyleNode.getAttributeNode("ConnectionShape");
				if (aArrow != null) {
					String sArrow = aArrow.getNodeValue();
					// Only OpenArrow and NoArrow are translated, to "Default" and "None"; any
					// other ConnectionShape leaves the arrow attribute for that end unset.
					if (sArrow.equals("urn:mindjet:OpenArrow")) {
						if (i == 0) {
							link.setAttribute(StagingLink.Attribute.ARROW_START, "Default");
						} else {
							link.setAttribute(StagingLink.Attribute.ARROW_END, "Default");
						}
					}
					
					if (sArrow.equals("urn:mindjet:NoArrow")) {
						if (i == 0) {
							link.setAttribute(StagingLink.Attribute.ARROW_START, "None");
						} else {
							link.setAttribute(StagingLink.Attribute.ARROW_END, "None");
						}
					}
				}
			}

			Node lNode = cNode.getElementsByTagName("ap:ObjectReference")
					.item(0);
			String nodeID = null;

			// The OIdRef value links this end to the topic whose OId readNode stored as NODE_ID.
			NamedNodeMap attrs = lNode.getAttributes();
			Node aNodeID = attrs.getNamedItem("OIdRef");
			if (aNodeID != null) {
				nodeID = aNodeID.getNodeValue();
			}

			if (nodeID != null) {
				if (i == 0) {
					link.setAttribute(StagingLink.Attribute.SOURCE_NODE, nodeID);
				} else {
					link.setAttribute(StagingLink.Attribute.DEST_NODE, nodeID);
				}
			}

		}
		
		// The link colour comes from the first ap:Color element anywhere inside the relationship,
		// using LineColor with its first two hex digits dropped.
		NodeList colourList = eNode.getElementsByTagName("ap:Color");
		if (colourList.getLength() > 0) {
			Element cNode = (Element) colourList.item(0);
			Node aColour = cNode.getAttributeNode("LineColor");
			if (aColour != null) {
				link.setAttribute(StagingLink.Attribute.COLOUR, Integer.valueOf(string2Colour(aColour.getNodeValue().substring(2))));
			}
		}

	}
    
    /**
     * Matching ignores case and namespace, so "ap:Topic" becomes "topic" and maps to NODE. Text,
     * comment and other non-element nodes always return UNKOWN.
     */
    private NTYPE identify(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tagName = ((Element) node).getTagName().toLowerCase();
            tagName = sansNS(tagName);
            if (tagName.equals("map")) {
                return NTYPE.MAP;
            } else if (tagName.equals("onetopic")) {
                return NTYPE.ONE_TOPIC;
            } else if (tagName.equals("subtopics")) {
                return NTYPE.SUB_TOPICS;
            } else if (tagName.equals("topic")) {
                return NTYPE.NODE;
            } else if (tagName.equals("text")) {
                return NTYPE.NODE_TEXT;
            } else if (tagName.equals("fontrange")) {
                return NTYPE.NODE_FONT_STYLE;
            } else if (tagName.equals("offset")) {
            	return NTYPE.NODE_OFFSET;
            } else if (tagName.equals("notesgroup")) {
            	return NTYPE.NODE_NOTES;
            } else if (tagName.equals("relationships")) {
            	return NTYPE.RELATIONSHIPS;
            } else if (tagName.equals("stylegroup")) {
            	return NTYPE.MAP_STYLE;
            } else if (tagName.equals("relationship")) {
            	return NTYPE.RELATIONSHIP;
            } else if (tagName.equals("connectiongroup")) {
            	return NTYPE.CONNECTION_GROUP;
            } else if (tagName.equals("collapsed")) {
            	return NTYPE.COLLAPSED;
            } else if (tagName.equals("topicviewgroup")) {
            	return NTYPE.VIEW_GROUP;
            } else if (tagName.equals("subtopicshape")) {
            	return NTYPE.SUB_TOPIC_SHAPE;
            } else if (tagName.equals("color")) {
            	return NTYPE.TOPIC_COLOR;
            } else if (tagName.equals("iconsgroup")) {
            	return NTYPE.ICON_GROUP;
            } else if (tagName.equals("backgroundfill")) {
            	return NTYPE.BACKGROUND_COLOUR;
            } else if (tagName.equals("hyperlink")) {
            	return NTYPE.HYPERLINK;
            } else if (tagName.equals("task")) {
            	return NTYPE.TASK;
            }
        }
        return NTYPE.UNKOWN;
    }
    


	/**
	 * Strip anything before a colon
	 * 
	 * @param name
	 *            the full tag name
	 * @return the name sans namespace
	 */
	private String sansNS(String name) {
		int nsPos;

		nsPos = name.indexOf(":");

		// Only the text after the first colon is kept, e.g. "ap:topic" gives "topic"; a name with
		// no colon comes back unchanged.
		return nsPos >= 0 ? name.substring(nsPos + 1) : name;
	}

	/**
	 * Parses a six-digit hex RGB string and adds opaque alpha by summing with 0xff000000, so
	 * "FF0000" gives 0xFFFF0000. Null is treated as "000000". A string that is not hex is printed
	 * and returns opaque black, 0xFF000000.
	 */
	private int string2Colour(String hexColour) {
		if (hexColour == null) {
			hexColour = "000000";
		}
		hexColour = hexColour.toUpperCase();
		int baseColour = 0xff000000;
		try {
			baseColour = baseColour + Integer.parseInt(hexColour, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return baseColour;

	}
}
