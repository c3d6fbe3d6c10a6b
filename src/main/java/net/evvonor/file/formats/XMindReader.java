/*
 * Reads an XMind mind map into the app's MapModel. The map comes from content.xml inside the zip
 * archive, or from the resource file itself when it is plain XML. Every reader walks DOM children
 * sibling by sibling, classifies each one with identify, and dispatches in a switch. readMap
 * builds the topic tree and relationships into a StagingMap first. Unless headerOnly is set,
 * styles.xml is then parsed and each style is applied to the nodes and links that the StagingMap
 * returns for that style id, before toMapModel produces the result.
 */
package net.evvonor.file.formats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.App;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.ResourceModel;
import net.evvonor.models.StagingLink;
import net.evvonor.models.StagingMap;
import net.evvonor.models.StagingNode;
import net.evvonor.models.StagingTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no parse state between calls: every reader receives the node and the staging object it
 * fills as arguments.
 */
public class XMindReader {
	private final String TAG = "XMind";

	public XMindReader() {
	}

	/**
	 * Returns the bytes of one zip entry of the resource, or null when the resource cannot be
	 * opened as a zip archive.
	 */
	public ByteArrayOutputStream extract(ResourceModel mRes, String name)
			throws Exception {
		File file = mRes.getFile();

		ZipFile zFile = null;
		try {
			zFile = new ZipFile(file);
			String fileName = file.getName().trim();
			fileName = file.getName().substring(0, file.getName().indexOf("."))
					.trim();
			String temp = App.uniqueFilename(fileName, ".xmml");
			File write = new File(App.filePath + temp);
			// The entry is read through ZIPUtil while the ZipFile is still open, because the
			// finally block below closes it as soon as this returns.
			return ZIPUtil.extractStream(zFile, name);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on a caught ZipException or IOException, so the archive handle
			// is released on every path that leaves this method.
			if (zFile != null) {
				zFile.close();
			}
		}
		return null;
	}

	/**
	 * Parses the resource and converts it to a MapModel, or returns null when extraction or
	 * parsing fails. With headerOnly set, only the root topic's attributes and title are read, and
	 * styles are skipped.
	 */
	public MapModel openMap(ResourceModel rModel, boolean headerOnly)
			throws Exception {
		InputStream is = null;
		String path = null;
		// A zip resource is parsed from its content.xml entry; any other file type is parsed as
		// XML directly from its path.
		if (rModel.getFileType() == ResourceModel.FileType.XMIND_ZIP) {
			// extract can return null, and then no map is returned.
			ByteArrayOutputStream bos = extract(rModel, "content.xml");
			if (bos == null) {
				return null;
			}
			is = new ByteArrayInputStream(bos.toByteArray());
		} else {
			path = rModel.getFile().getPath();
			is = new FileInputStream(path);
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		try {
			// Rejecting DOCTYPE declarations stops the parser from expanding document-defined
			// entities; parsers that lack this feature throw, and parsing then goes ahead without
			// it.
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		InputStreamReader isReader = null;
		try {
			// The reader is fixed to UTF-8, so the parser decodes the bytes as UTF-8 whatever the
			// XML declaration says.
			isReader = new InputStreamReader(is, "UTF8");
			InputSource iSource = new InputSource(isReader);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(iSource);

			StagingMap stagingMap = readMap(doc, headerOnly, rModel);
			// The styles pass needs the StagingMap built here, because it finds nodes and links by
			// style id. For a non-zip resource, new ZipFile fails with a ZipException, extract
			// returns null, and no styles are applied.
			if (!headerOnly) {
				extractStyles(rModel, stagingMap);
			}

			MapModel model = stagingMap.toMapModel();
			model.resource = rModel;
			return model;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			throw e;
		} finally {
			isReader.close();
			System.gc();
		}
		return null;
	}

	/**
	 * Reads styles.xml from the archive and applies its style entries to the staging map; a
	 * missing entry or a parse failure leaves the map unstyled.
	 */
	private void extractStyles(ResourceModel rModel, StagingMap stagingMap)
			throws Exception {
		ByteArrayOutputStream bos = extract(rModel, "styles.xml");
		if (bos == null) {
			return;
		}
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		try {
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		InputStream is = new ByteArrayInputStream(bos.toByteArray());
		try {
			InputStreamReader isReader = new InputStreamReader(is, "UTF8");
			InputSource iSource = new InputSource(isReader);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(iSource);
			readStylesDoc(doc, stagingMap);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans the children of the styles document root and descends only into elements whose tag,
	 * without its prefix, is "styles"; every other child is passed over.
	 */
	private void readStylesDoc(Document doc, StagingMap stagingMap) {

		Node root = doc.getDocumentElement();

		Node node = root.getFirstChild();
		while (node != null) {
			NTYPE ident = identify(node);
			switch (ident) {
			case MARKER_REFS:
				break;
			case ATTRIBUTE:
				break;
			case CONNECTION_GROUP:
				break;
			case NODE_FONT_STYLE:
				break;
			case MAP_STYLE:
				break;
			case STYLES:
				// Starts from the first child, which may be a whitespace text node; readStyles
				// skips such nodes because identify returns UNKOWN for them.
				Node xNode = node.getFirstChild();
				readStyles(xNode, stagingMap);
				break;
			case NODE_OFFSET:
				break;
			case NODE_TEXT:
				break;
			case NODE_NOTES:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case SUB_TOPICS:
				break;
			case TOPIC_PROPERTIES:
				break;
			case MAP_PROPERTIES:
				break;
			case RELATIONSHIP_PROPERTIES:
				break;
			case TOPIC_COLOR:
				break;
			case VIEW_GROUP:
				break;
			case UNKOWN:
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
	 * Walks a run of siblings and hands each "style" element to readStyle; every other tag is
	 * ignored.
	 */
	private void readStyles(Node xNode, StagingMap stagingMap) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case MARKER_REFS:
				break;
			case ATTRIBUTE:
				break;
			case CONNECTION_GROUP:
				break;
			case NODE_FONT_STYLE:
				break;
			case MAP_STYLE:
			case STYLES:
				break;
			case NODE_OFFSET:
				break;
			case NODE_TEXT:
				break;
			case NODE_NOTES:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case SUB_TOPICS:
				break;
			case TOPIC_PROPERTIES:
				break;
			case MAP_PROPERTIES:
				break;
			case RELATIONSHIP_PROPERTIES:
				break;
			case TOPIC_COLOR:
				break;
			case VIEW_GROUP:
				break;
			case STYLE:
				readStyle(xNode, stagingMap);
				break;
			case RELATIONSHIPS:
				break;
			case RELATIONSHIP:
				break;
			case CHILDREN:
				break;
			case TOPICS:
				break;
			case TOPIC:
				break;
			case TITLE:
				break;
			case TOPIC_NOTES:
				break;
			case UNKOWN:
				break;

			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}

	}

	/**
	 * Applies one style element. Its "id" attribute links it to topics and relationships that
	 * carry the same style-id. Children are read only when the element has a "type" attribute.
	 */
	private void readStyle(Node xNode, StagingMap stagingMap) {
		Node aStyleId = xNode.getAttributes().getNamedItem("id");
		Node aType = xNode.getAttributes().getNamedItem("type");
		String styleId = null;
		if (aStyleId != null) {
			styleId = aStyleId.getNodeValue();
		}

		if (aType != null) {
			String typeId = aType.getNodeValue();
			Node firstChild = xNode.getFirstChild();
			while (firstChild != null) {
				NTYPE ident = identify(firstChild);
				switch (ident) {
				case MARKER_REFS:
					break;
				case MAP_STYLE:
					break;
				case MAP_PROPERTIES:
					// There is no break here, so execution falls into TOPIC_COLOR's empty case and
					// leaves the switch.
					readMapProperties(firstChild, stagingMap);
				case TOPIC_COLOR:
					break;
				case NODE_FONT_STYLE:
					break;
				case SUB_TOPIC_SHAPE:
					break;
				case NODE_TEXT:
					break;
				case NODE_NOTES:
					break;
				case VIEW_GROUP:
					break;
				case CONNECTION_GROUP:
					break;
				case STYLES:
					break;
				case STYLE:
					break;
				case TOPIC_PROPERTIES:
					// A style id with no matching staging node, or a style without an id, is
					// skipped without error.
					StagingNode stageNode = stagingMap.getNodeForStyle(styleId);
					if (stageNode != null) {
						readTopicProperties(firstChild, stagingMap, stageNode);
					}
					break;
				case RELATIONSHIP_PROPERTIES:
					StagingLink stageLink = stagingMap.getLinkForStyle(styleId);
					if (stageLink != null) {
						readLinkProperties(firstChild, stageLink);
					}
					break;
				case NODE_OFFSET:
					break;
				case SUB_NODES:
					break;
				case SUB_TOPICS:
					break;
				case ATTRIBUTE:
					break;
				case ICON_GROUP:
					break;
				case UNKOWN:
					break;

				}
				try {
					firstChild = firstChild.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					firstChild = null;
				}

			}
			if (typeId.equals("map")) {

			}
		}
	}

	/**
	 * Copies a relationship style's line colour and arrow ends onto the link. Each arrow end
	 * becomes "none" only for the class org.xmind.arrowshape.none, compared without regard to
	 * case, and "default" for any other class.
	 */
	private void readLinkProperties(Node xNode, StagingLink stagingLink) {
		if (xNode.getAttributes() != null) {
			Node aBegin = xNode.getAttributes().getNamedItem(
					"arrow-begin-class");
			Node aEnd = xNode.getAttributes().getNamedItem("arrow-end-class");
			Node aColour = xNode.getAttributes().getNamedItem("line-color");
			// Only colours that pass isHtmlColour are stored; anything else leaves the link's
			// colour unset instead of throwing.
			if (aColour != null && isHtmlColour(aColour.getNodeValue())) {
				String colour = aColour.getNodeValue();
				int col = HtmlColour(colour);
				stagingLink.setAttribute(StagingLink.Attribute.COLOUR, col);
			}

			if (aBegin != null) {
				String begin = aBegin.getNodeValue();
				if (!begin.toLowerCase().equals("org.xmind.arrowshape.none")) {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_START, "default");
				} else {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_START, "none");
				}
			}
			if (aEnd != null) {
				String end = aEnd.getNodeValue();
				if (!end.toLowerCase().equals("org.xmind.arrowshape.none")) {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_END, "default");
				} else {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_END, "none");
				}
			}
		}
	}

	/**
	 * Reads the map background fill from a map-properties element. For example, svg:fill="#FFFFFF"
	 * stores BG_COLOUR 0xFFFFFFFF.
	 */
	private void readMapProperties(Node xNode, StagingMap stagingMap) {
		if (xNode.getAttributes() != null) {
			Node aFill = xNode.getAttributes().getNamedItem("svg:fill");
			if (aFill != null && isHtmlColour(aFill.getNodeValue())) {
				String fill = aFill.getNodeValue();
				int col = HtmlColour(fill);
				stagingMap.setAttribute(StagingMap.Attribute.BG_COLOUR, col);
			}
		}
	}

	/**
	 * Translates one topic-properties element into staging node attributes: shape, strike-through,
	 * italic, bold, colours and font size. Attributes that are absent or unrecognised leave the
	 * node unchanged.
	 */
	private void readTopicProperties(Node xNode, StagingMap stagingMap,
			StagingNode stageNode) {
		if (xNode.getAttributes() != null) {
			Node aShape = xNode.getAttributes().getNamedItem("shape-class");
			if (aShape != null) {
				String style = aShape.getNodeValue();
				String shape = null;
				// Only three XMind shape classes have a Mindjet equivalent; any other shape-class
				// leaves SUB_TOPIC_SHAPE unset.
				if ("org.xmind.topicShape.roundedRect".equals(style)) {
					shape = "urn:mindjet:RoundedRectangle";
				}
				if ("org.xmind.topicShape.ellipse".equals(style)) {
					shape = "urn:mindjet:Oval";
				}
				if ("org.xmind.topicShape.underline".equals(style)) {
					shape = "urn:mindjet:Line";
				}
				if (shape != null) {
					stageNode.setAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE, shape);
				}
			}
			Node aFont = xNode.getAttributes().getNamedItem(
					"fo:text-decoration");
			if (aFont != null) {
				String decoration = aFont.getNodeValue();
				if ("line-through".equals(decoration)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_STRIKE, true);
				}
			}

			Node aFontStyle = xNode.getAttributes()
					.getNamedItem("fo:font-style");
			if (aFontStyle != null) {
				String style = aFontStyle.getNodeValue();
				if ("italic".equals(style)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_ITALIC, true);
				}
			}

			Node aFontWeight = xNode.getAttributes().getNamedItem(
					"fo:font-weight");
			if (aFontWeight != null) {
				String style = aFontWeight.getNodeValue();
				if ("bold".equals(style)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_BOLD, true);
				}
			}

			Node aLineColour = xNode.getAttributes().getNamedItem("line-color");
			if (aLineColour != null && xNode.getAttributes().getNamedItem("svg:fill") == null
					&& isHtmlColour(aLineColour.getNodeValue())) {
				String fill = aLineColour.getNodeValue();
				int col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.COLOR, col);
			}

			// line-color is only taken without svg:fill, so when both are present the fill wins for
			// COLOR.
			Node aFill = xNode.getAttributes().getNamedItem("svg:fill");
			if (aFill != null && isHtmlColour(aFill.getNodeValue())) {
				String fill = aFill.getNodeValue();
				int col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.COLOR, col);
			}

			Node aTextColour = xNode.getAttributes().getNamedItem("fo:color");
			if (aTextColour != null && isHtmlColour(aTextColour.getNodeValue())) {
				String fill = aTextColour.getNodeValue();
				int col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.FONT_COLOUR, col);
			}

			// A size that is a plain integer is used as is; "12pt" becomes 12 + 4 = 16. Any other
			// text without "pt" falls back to NodeStyle.TEXT_MEDIUM.
			Node aFontSize = xNode.getAttributes().getNamedItem("fo:font-size");
			if (aFontSize != null) {
				String size = aFontSize.getNodeValue();
				int iSize = NodeStyle.TEXT_MEDIUM;
				try {
					iSize = Integer.parseInt(size);
				} catch (NumberFormatException e) {
					if (size.indexOf("pt") != -1) {
						// This parse is inside the catch block, so a value such as "10.5pt" throws
						// a NumberFormatException that leaves this method and makes openMap return
						// null.
						iSize = Integer.parseInt(size.substring(0,
								size.indexOf("pt")));
						// Math.max(4, 0) always evaluates to 4, so every "pt" size is raised by
						// exactly 4.
						int diff = Math.max(4, 0);
						iSize += diff;
					}
				}
				stageNode.setAttribute(StagingNode.Attribute.FONT_SIZE, iSize);
			}
		}
	}

	// Turns "#RRGGBB" into an opaque ARGB colour value
	private int HtmlColour(String colour) {
		// The first character is dropped without being checked. For example "#336699" gives
		// 0x336699, and adding 0xFF000000 yields 0xFF336699. If the parse fails, the result is
		// plain opaque black, 0xFF000000.
		String s = colour.subSequence(1, colour.length()).toString();
		Integer col = 0xFF000000;

		try {
			col = col + Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return col;
	}

	/**
	 * Accepts any string whose text after the first character parses as a hex int. An empty
	 * remainder fails the parse and returns false, as does a value above 0x7FFFFFFF.
	 */
	private boolean isHtmlColour(String colour) {
		try {
			Integer.parseInt(colour.substring(1), 16);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Builds the StagingMap from the content document. Only the root's first element child (the
	 * sheet) is read, so any later sheets are ignored.
	 */
	private StagingMap readMap(Document doc, boolean headerOnly,
			ResourceModel resource) {
		// map sheet

		Node root = doc.getDocumentElement();

		Node node = root.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		// This takes the root's first element child, the sheet element, skipping any text nodes
		// before it.
		node = node.getFirstChild();
		// Within the sheet, the topic child becomes the master node and the relationships child
		// becomes the map's links.
		StagingMap map = new StagingMap(resource);
		StagingNode masterNode = null;
		while (node != null) {
			NTYPE ident = identify(node);
			switch (ident) {
			case MARKER_REFS:
				break;
			case ATTRIBUTE:
				break;
			case CONNECTION_GROUP:
				break;
			case NODE_FONT_STYLE:
				break;
			case MAP_STYLE:
				break;
			case NODE_OFFSET:
				break;
			case NODE_TEXT:
				break;
			case NODE_NOTES:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case SUB_TOPICS:
				break;
			case TOPIC_PROPERTIES:
				break;
			case VIEW_GROUP:
				break;
			case TITLE:
				break;
			case SHEET:
				break;
			case CHILDREN:
				break;
			case STYLES:
				break;
			case TOPIC:
				if (node.hasChildNodes()) {
					// If the sheet holds several topic elements with child nodes, each replaces
					// the previous one, so the last of them becomes the master.
					masterNode = readTopic(node, headerOnly);
				}
				break;
			case RELATIONSHIPS:
				if (node.hasChildNodes()) {
					readRelationships(node.getFirstChild(), map);
				}
				break;
			case TOPICS:
				break;

			}

			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		// masterNode is still null here when no topic element with child nodes was found, and
		// addMaster receives that null.
		map.addMaster(masterNode);
		return map;
	}

	/**
	 * Returns one staging node for each topic element among the given siblings, in document order;
	 * other siblings are skipped.
	 */
	private ArrayList<StagingNode> readTopics(Node xNode) {
		ArrayList<StagingNode> topics = new ArrayList<StagingNode
				>();
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case SHEET:
				break;
			case TITLE:
				break;
			case TOPIC:
				// Nested topics are reached only through readChildren, which runs only when
				// headerOnly is false, so false is passed here.
				StagingNode stagingNode = readTopic(xNode, false);
				topics.add(stagingNode);
				break;
			case TOPICS:
				break;
			case ATTRIBUTE:
				break;
			case CHILDREN:
				break;
			case CONNECTION_GROUP:
				break;
			case ICON_GROUP:
				break;
			case MAP:
				break;
			case MAP_PROPERTIES:
				break;
			case MAP_STYLE:
				break;
			case MARKER_REFS:
				break;
			case NODE:
				break;
			case NODE_FONT_STYLE:
				break;
			case NODE_NOTES:
				break;
			case NODE_OFFSET:
				break;
			case NODE_TEXT:
				break;
			case RELATIONSHIP:
				break;
			case RELATIONSHIPS:
				break;
			case RELATIONSHIP_PROPERTIES:
				break;
			case STYLES:
				break;
			case SUB_NODES:
				break;
			case SUB_TOPICS:
				break;
			case SUB_TOPIC_SHAPE:
				break;
			case TOPIC_COLOR:
				break;
			case TOPIC_PROPERTIES:
				break;
			case UNKOWN:
				break;
			case VIEW_GROUP:
				break;

			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		return topics;
	}

	/**
	 * Builds one staging node from a topic element, recursing into its children. The attributes
	 * id, style-id, xlink:href and branch are read first. The title is always read. Children,
	 * markers, notes and extensions are read only when headerOnly is false.
	 */
	private StagingNode readTopic(Node xNode, boolean headerOnly) {
		StagingNode stagingNode = new StagingNode();
		if (xNode.getAttributes() != null) {
			Node aId = xNode.getAttributes().getNamedItem("id");
			Node aStyleId = xNode.getAttributes().getNamedItem("style-id");
			Node aBranch = xNode.getAttributes().getNamedItem("branch");
			Node aXlink = xNode.getAttributes().getNamedItem("xlink:href");
			if (aId != null) {
				stagingNode.setAttribute(StagingNode.Attribute.NODE_ID, aId.getNodeValue());
			}
			if (aStyleId != null) {
				stagingNode.setAttribute(StagingNode.Attribute.STYLE_ID,
						aStyleId.getNodeValue());
			}
			if (aXlink != null) {
				stagingNode.setAttribute(StagingNode.Attribute.HYPERLINK,
						aXlink.getNodeValue());
			}
			// Only the value "folded" marks the node as collapsed; any other branch value is
			// ignored.
			if (aBranch != null) {
				String branch = aBranch.getNodeValue();
				if ("folded".equals(branch)) {
					stagingNode.setAttribute(StagingNode.Attribute.COLLAPSED, true);
				}
			}
		}

		Node firstChild = xNode.getFirstChild();
		while (firstChild != null) {
			NTYPE ident = identify(firstChild);
			switch (ident) {
			case SHEET:
				break;
			case TITLE:
				readTitle(firstChild, stagingNode);
				break;
			case CHILDREN:
				if (!headerOnly) {
					// Passes the first child of the children element, so readChildren scans its
					// topics groups.
					readChildren(firstChild.getFirstChild(), stagingNode);
				}
				break;
			case MARKER_REFS:
				if (!headerOnly) {
					readMarkers(firstChild.getFirstChild(), stagingNode);
				}
				break;
			case MAP_STYLE:
				break;
			case TOPIC_COLOR:
				break;
			case TOPIC_NOTES:
				if (!headerOnly) {
					readNotes(firstChild, stagingNode);
				}
				break;
			case TOPIC_PROPERTIES:
				break;
			case TOPICS:
				break;
			case TOPIC:
				break;
			case UNKOWN:
				break;
			case EXTENSIONS:
				if (!headerOnly) {
					readExtensions(firstChild.getFirstChild(), stagingNode);
				}
				break;
			case EXTENSION:
				break;
			default:
				break;
			}

			try {
				firstChild = firstChild.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				firstChild = null;
			}
		}
		return stagingNode;
	}

	/**
	 * Reads a notes element. Only its "plain" child is stored; other children, such as an html
	 * form, identify as UNKOWN and are skipped.
	 */
	private void readNotes(Node xNode, StagingNode stagingNode) {
		Node firstChild = xNode.getFirstChild();
		while (firstChild != null) {
			NTYPE ident = identify(firstChild);
			switch (ident) {
			case TOPIC_NOTES_PLAIN:
				readPlainNotes(firstChild, stagingNode);
				break;
			}

			try {
				firstChild = firstChild.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				firstChild = null;
			}
		}
	}

	private void readPlainNotes(Node xNode, StagingNode stagingNode) {
		String notes;
		// Chooses how the text is read based on App.supportsGetTextContent; readTitle makes the
		// same choice.
		if (App.supportsGetTextContent()) {
			notes = GetSetXmlText.getInstance().getText(xNode);
		} else {
			notes = Freemind.getText(xNode);
		}
		stagingNode.setAttribute(StagingNode.Attribute.NODE_NOTES, notes);
	}

	/**
	 * Adds the topics of every "topics" child to the node via addSubnodes, whatever attributes
	 * that group carries.
	 */
	private void readChildren(Node xNode, StagingNode stagingNode) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case TOPICS:
				ArrayList<StagingNode> subTopics = readTopics(xNode
						.getFirstChild());
				stagingNode.addSubnodes(subTopics);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}

	}

	private void readTitle(Node xNode, StagingNode stagingNode) {
		String value;
		if (App.supportsGetTextContent()) {
			value = GetSetXmlText.getInstance().getText(xNode);
		} else {
			value = Freemind.getText(xNode);
		}
		stagingNode.setAttribute(StagingNode.Attribute.TEXT, value);
	}

	/**
	 * Classifies DOM nodes: identify maps element tag names, after lowercasing and prefix removal,
	 * to these values and returns UNKOWN for other tags and for all non-element nodes.
	 */
	private enum NTYPE {
		MAP, NODE, NODE_NOTES, NODE_FONT_STYLE, SUB_TOPICS, SUB_NODES, NODE_TEXT, TOPIC, ATTRIBUTE, UNKOWN, RELATIONSHIPS, RELATIONSHIP, CONNECTION_GROUP, NODE_OFFSET, COLLAPSED, VIEW_GROUP, SUB_TOPIC_SHAPE, TOPIC_COLOR, ICON_GROUP, MAP_STYLE, BACKGROUND_COLOUR, HYPERLINK, SHEET, CHILDREN, TOPICS, TITLE, CONTROL_POINTS, CONTROL_POINT, RELATION_POSITION, TOPIC_NOTES_PLAIN, TOPIC_NOTES, STYLES, STYLE, TOPIC_PROPERTIES, MAP_PROPERTIES, RELATIONSHIP_PROPERTIES, MARKER_REFS, MARKER_REF, EXTENSIONS, EXTENSION
	}

	/**
	 * Classifies the children of a task extension; identifyExtension returns UNKOWN for
	 * unrecognised tags and for non-element nodes.
	 */
	private enum ETYPE {
		CONTENT, UNKOWN, PROGRESS, START_DATE, END_DATE, PRIORITY
	}

	private NTYPE identify(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// Lowercasing makes the tag match case-insensitive. sansNS then removes any prefix, so
			// "xhtml:Topic" and "topic" both give TOPIC.
			String tagName = ((Element) node).getTagName().toLowerCase();
			tagName = sansNS(tagName);
			if (tagName.equals("map")) {
				return NTYPE.MAP;
			}
			if (tagName.equals("sheet")) {
				return NTYPE.SHEET;
			}
			if (tagName.equals("topic")) {
				return NTYPE.TOPIC;
			}
			if (tagName.equals("title")) {
				return NTYPE.TITLE;
			}
			if (tagName.equals("children")) {
				return NTYPE.CHILDREN;
			}
			if (tagName.equals("topics")) {
				return NTYPE.TOPICS;
			}
			if (tagName.equals("notesgroup")) {
				// The tag "notesgroup" maps to NODE_NOTES, while "notes" maps to TOPIC_NOTES;
				// readTopic reads notes only for the latter.
				return NTYPE.NODE_NOTES;
			}
			if (tagName.equals("relationships")) {
				return NTYPE.RELATIONSHIPS;
			}
			if (tagName.equals("stylegroup")) {
				return NTYPE.MAP_STYLE;
			}

			if (tagName.equals("relationship")) {
				return NTYPE.RELATIONSHIP;
			}

			if (tagName.equals("connectiongroup")) {
				return NTYPE.CONNECTION_GROUP;
			}
			if (tagName.equals("collapsed")) {
				return NTYPE.COLLAPSED;
			}

			if (tagName.equals("topicviewgroup")) {
				return NTYPE.VIEW_GROUP;
			}

			if (tagName.equals("subtopicshape")) {
				return NTYPE.SUB_TOPIC_SHAPE;
			}

			if (tagName.equals("color")) {
				return NTYPE.TOPIC_COLOR;
			}

			if (tagName.equals("iconsgroup")) {
				return NTYPE.ICON_GROUP;
			}

			if (tagName.equals("backgroundfill")) {
				return NTYPE.BACKGROUND_COLOUR;
			}

			if (tagName.equals("hyperlink")) {
				return NTYPE.HYPERLINK;
			}

			if (tagName.equals("control-points")) {
				return NTYPE.CONTROL_POINTS;
			}

			if (tagName.equals("control-point")) {
				return NTYPE.CONTROL_POINT;
			}

			if (tagName.equals("position")) {
				return NTYPE.RELATION_POSITION;
			}

			if (tagName.equals("notes")) {
				return NTYPE.TOPIC_NOTES;
			}

			if (tagName.equals("plain")) {
				return NTYPE.TOPIC_NOTES_PLAIN;
			}

			if (tagName.equals("styles")) {
				return NTYPE.STYLES;
			}

			if (tagName.equals("style")) {
				return NTYPE.STYLE;
			}

			if (tagName.equals("topic-properties")) {
				return NTYPE.TOPIC_PROPERTIES;
			}

			if (tagName.equals("map-properties")) {
				return NTYPE.MAP_PROPERTIES;
			}

			if (tagName.equals("relationship-properties")) {
				return NTYPE.RELATIONSHIP_PROPERTIES;
			}

			if (tagName.equals("marker-refs")) {
				return NTYPE.MARKER_REFS;
			}

			if (tagName.equals("marker-ref")) {
				return NTYPE.MARKER_REF;
			}

			if (tagName.equals("extensions")) {
				return NTYPE.EXTENSIONS;
			}

			if (tagName.equals("extension")) {
				return NTYPE.EXTENSION;
			}
		}
		return NTYPE.UNKOWN;
	}

	private ETYPE identifyExtension(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String tagName = ((Element) node).getTagName().toLowerCase();
			tagName = sansNS(tagName);
			if (tagName.equals("content")) {
				return ETYPE.CONTENT;
			}

			if (tagName.equals("progress")) {
				return ETYPE.PROGRESS;
			}

			if (tagName.equals("start-date")) {
				return ETYPE.START_DATE;
			}

			if (tagName.equals("end-date")) {
				return ETYPE.END_DATE;
			}

			if (tagName.equals("priority")) {
				return ETYPE.PRIORITY;
			}
		}
		return ETYPE.UNKOWN;
	}

	/**
	 * Drops everything up to and including the first colon, so "svg:fill" becomes "fill" and
	 * "a:b:c" becomes "b:c"; a name without a colon is returned unchanged.
	 */
	private String sansNS(String name) {
		int nsPos = name.indexOf(":");
		return (nsPos >= 0) ? name.substring(nsPos + 1) : name;
	}

	/**
	 * Adds one StagingLink to the map for each relationship element among the siblings.
	 */
	private void readRelationships(Node xNode, StagingMap map) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case RELATIONSHIP:
				// A relationship element with no child nodes at all is skipped, even if its end
				// attributes are present.
				if (xNode.hasChildNodes()) {
					StagingLink link = new StagingLink();
					readLink(xNode, link);
					map.addLink(link);
				}
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Fills a link from a relationship element. end1 becomes SOURCE_NODE and end2 becomes
	 * DEST_NODE; id and style-id are optional. Control points are read from the element's children
	 * afterwards.
	 */
	private void readLink(Node xNode, StagingLink link) {
		if (xNode.getAttributes() != null) {
			Node aStart = xNode.getAttributes().getNamedItem("end1");
			Node aEnd = xNode.getAttributes().getNamedItem("end2");
			Node aId = xNode.getAttributes().getNamedItem("id");
			if (aId != null) {
				link.setAttribute(StagingLink.Attribute.ID, aId.getNodeValue());
			}
			link.setAttribute(StagingLink.Attribute.SOURCE_NODE,
					aStart.getNodeValue());
			link.setAttribute(StagingLink.Attribute.DEST_NODE,
					aEnd.getNodeValue());

			Node aStyleId = xNode.getAttributes().getNamedItem("style-id");
			if (aStyleId != null) {
				link.setAttribute(StagingLink.Attribute.STYLE_ID,
						aStyleId.getNodeValue());
			}
		}

		if (xNode.hasChildNodes()) {
			readLinkChildren(xNode.getFirstChild(), link);
		}
	}

	private void readLinkChildren(Node xNode, StagingLink link) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case CONTROL_POINTS:
				if (xNode.hasChildNodes()) {
					readControlPointsChildren(xNode.getFirstChild(), link);
				}
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	private void readControlPointsChildren(Node xNode, StagingLink link) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case CONTROL_POINT:
				readControlPoint(xNode, link);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Reads the "index" attribute of a control point and uses it to decide whether its position
	 * belongs to the source or the destination end.
	 */
	private void readControlPoint(Node xNode, StagingLink link) {
		if (xNode.getAttributes() != null) {
			Node aIndex = xNode.getAttributes().getNamedItem("index");
			// The index must be an integer string; any other value throws a NumberFormatException,
			// which reaches openMap and yields null.
			int index = new Integer(aIndex.getNodeValue());
			if (xNode.hasChildNodes()) {
				readControlPointChildren(xNode.getFirstChild(), link, index);
			}
		}
	}

	private void readControlPointChildren(Node xNode, StagingLink link,
			int index) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case RELATION_POSITION:
				readRelationPosition(xNode, link, index);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Stores a position only when both svg:x and svg:y are present. Each coordinate must parse as
	 * an integer, so "12.5" throws.
	 */
	private void readRelationPosition(Node xNode, StagingLink link, int index) {
		if (xNode.getAttributes() != null) {
			Node aX = xNode.getAttributes().getNamedItem("svg:x");
			Node aY = xNode.getAttributes().getNamedItem("svg:y");
			if (aX != null && aY != null) {
				// Index 0 sets the source point, and every other index, including 1, sets the
				// destination point.
				if (index == 0) {
					link.setAttribute(StagingLink.Attribute.SOURCE_X,
							new Integer(aX.getNodeValue()));
					link.setAttribute(StagingLink.Attribute.SOURCE_Y,
							new Integer(aY.getNodeValue()));
				} else {
					link.setAttribute(StagingLink.Attribute.DEST_X,
							new Integer(aX.getNodeValue()));
					link.setAttribute(StagingLink.Attribute.DEST_Y,
							new Integer(aY.getNodeValue()));
				}
			}
		}
	}

	private void readExtensions(Node xNode, StagingNode node) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case EXTENSION:
				readExtension(xNode, node);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Only an extension whose provider is org.xmind.ui.taskinfo (compared without regard to case)
	 * and that has a content child is read as a task; other extensions are ignored.
	 */
	private void readExtension(Node xNode, StagingNode node) {
		Node xProvider = xNode.getAttributes().getNamedItem("provider");
		Node content = getExtensionContent(xNode.getFirstChild());
		if (xProvider != null && xProvider.getNodeValue() != null
				&& content != null) {
			if (xProvider.getNodeValue().toLowerCase()
					.equals("org.xmind.ui.taskinfo")) {
				readTask(content.getFirstChild(), node);
			}
		}

	}

	/**
	 * Collects the elements inside an extension's content into one StagingTask and attaches it to
	 * the node. The task is attached even when no child was recognised.
	 */
	private void readTask(Node xNode, StagingNode node) {
		StagingTask task = new StagingTask();
		while (xNode != null) {
			ETYPE ident = identifyExtension(xNode);
			switch (ident) {
			case CONTENT:
				break;
			case UNKOWN:
				String value = readTaskValue(xNode);
				// Whitespace text nodes also reach this case, because they identify as UNKOWN, so
				// only elements are stored.
				if (xNode.getNodeType() == Node.ELEMENT_NODE) {
					// getNodeName keeps the tag's original case and any prefix, unlike
					// identifyExtension, which lowercased and stripped the name for matching.
					task.setCustomAttribute(xNode.getNodeName(), value);
				}
				break;
			case PROGRESS:
				value = readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.PROGRESS, value);
				break;
			case END_DATE:
				value = readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.END, value);
				break;
			case PRIORITY:
				value = readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.PRIORITY, value);
				break;
			case START_DATE:
				value = readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.START, value);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		node.setTask(task);
	}

	private String readTaskValue(Node node) {
		return Freemind.getText(node);
	}

	/**
	 * Returns the first "content" element among the siblings, or null when there is none.
	 */
	private Node getExtensionContent(Node xNode) {
		while (xNode != null) {
			switch (identifyExtension(xNode)) {
			case CONTENT:
				return xNode;
			default:
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		return null;
	}

	/**
	 * Applies each marker-ref among the siblings to the node in document order, one setAttribute
	 * call per marker.
	 */
	private void readMarkers(Node xNode, StagingNode node) {
		while (xNode != null) {
			NTYPE ident = identify(xNode);
			switch (ident) {
			case MARKER_REF:
				readMarker(xNode, node);
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	private void readMarker(Node xNode, StagingNode node) {
		if (xNode.getAttributes() != null) {
			Node aMarkerId = xNode.getAttributes().getNamedItem("marker-id");
			if (aMarkerId != null) {
				String marker = aMarkerId.getNodeValue();
				// Marker ids found in App.xmIconMapping are replaced by the mapped value; ids not
				// in the map are stored unchanged.
				if (App.xmIconMapping.containsKey(marker)) {
					marker = App.xmIconMapping.get(marker);
				}
				node.setAttribute(StagingNode.Attribute.ICONS, marker);
			}
		}
	}
}
