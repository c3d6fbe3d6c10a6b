/*
 * Saves a mind map as an XMind zip archive that holds a manifest, the map content, fixed meta data
 * and styles. The content pass walks the first floating node's tree recursively into topic
 * elements and registers every node in the shared static styles table under its id plus "style".
 * The styles pass then reads that table back as topic styles, so writeMap has to run before
 * getStyles. Links become relationships in the content and relationship styles in the styles
 * document, tied together by the link's style id. Both XML documents are built as DOM trees and
 * then written either by an XML transform or, when App.supportsXmlTransform() is false, through an
 * XmlSerializer with a hand-written declaration.
 */
package net.evvonor.file.formats;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.App;
import net.evvonor.models.LinkModel;
import net.evvonor.models.LinkStorageModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.TaskModel;
import net.evvonor.views.graphics.NodeTextGraphic;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XMindWriter {

	public static XmindStyle styles = new XmindStyle();
	public static final String MAP_STYLE_ID = "myawesomemapsytleid";

	/**
	 * Entries are written in a fixed order: an empty META-INF/ directory entry, the manifest,
	 * content.xml, meta.xml, then styles.xml. Any IOException is printed and rethrown unchecked.
	 * On success, out.close() also closes fos.
	 */
	public static void packageMap(MapModel map, FileOutputStream fos) {
		try {
			ZipOutputStream out = new ZipOutputStream(fos);
			ZipEntry metaDir = new ZipEntry("META-INF/");
			out.putNextEntry(metaDir);
			out.closeEntry();

			ByteArrayInputStream in = new ByteArrayInputStream(getManifest()
					.getBytes());
			writeZipEntry(out, "META-INF/manifest.xml", in);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The content is built fully in memory before it is copied into its entry. This pass
			// also fills the static styles table that getStyles reads next, so the two calls must
			// stay in this order.
			writeMap(map, content);
			ByteArrayInputStream in1 = new ByteArrayInputStream(
					content.toByteArray());
			writeZipEntry(out, "content.xml", in1);

			ByteArrayInputStream in2 = new ByteArrayInputStream(getMeta()
					.getBytes());
			writeZipEntry(out, "meta.xml", in2);

			ByteArrayInputStream in3 = new ByteArrayInputStream(getStyles(map)
					.toByteArray());
			writeZipEntry(out, "styles.xml", in3);

			in3.close();
			out.flush();
			out.finish();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * The styles XML is written into the returned in-memory stream by serializeStylesHeader.
	 * Checked XML and IO errors are printed and give a null return.
	 */
	private static ByteArrayOutputStream getStyles(MapModel mapModel) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF8", true);
			serializeStylesHeader(stream, mapModel);
			serializer.endDocument();
			return stream;
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void serializeStylesHeader(OutputStream out,
			MapModel mapModel) throws IOException, SAXException,
			ParserConfigurationException {

		serializeStyles(out, mapModel);
	}

	/**
	 * Builds xmap-styles with one map style, one topic style per entry in the static styles map,
	 * and one relationship style per valid link.
	 */
	private static void serializeStyles(OutputStream os, MapModel mapModel)
			throws IOException, SAXException, ParserConfigurationException {
		String h1 = "<xmap-styles xmlns=\"urn:xmind:xmap:xmlns:style:2.0\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:svg=\"http://www.w3.org/2000/svg\" version=\"2.0\"></xmap-styles>";

		Document doc = XMLUtil.createDocument();
		Node header1 = XMLUtil.createDOM(h1);
		// The root element is parsed from text and then deep-imported, because a DOM node made by
		// another document cannot be appended to this one directly.
		header1 = doc.importNode(header1, true);
		Element styles = doc.createElement("styles");

		Node mapNode = serializeMapStyle(doc, mapModel);
		styles.appendChild(mapNode);

		// Iteration follows HashMap order, so the order of the topic style elements is
		// unspecified. A style id registered twice keeps only its latest node.
		for (String key : XMindWriter.styles.getStyles().keySet()) {
			Node node1 = serializeStyle(doc, key, XMindWriter.styles
					.getStyles().get(key));
			styles.appendChild(node1);
		}

		// Links are looked up by their key, but serializeLinkStyle takes the style id from the
		// link itself, not from this key.
		for (String key : mapModel.linkStorage.getLinks().keySet()) {
			LinkModel link = mapModel.linkStorage.getLinks().get(key);
			if (link != null && link.isValid()) {
				Node node1 = serializeLinkStyle(doc, key, link);
				styles.appendChild(node1);
			}
		}

		// Appending the imported root makes it the document element, so the getDocumentElement
		// call below returns this xmap-styles element.
		doc.appendChild(header1);

		Node content = doc.getDocumentElement();
		content.appendChild(styles);

		// Both branches close os. For the ByteArrayOutputStream that getStyles passes in, closing
		// has no effect, so its bytes stay readable afterwards.
		if (App.supportsXmlTransform()) {
			XMLUtil.transformDoc(doc, os);
			os.flush();
			os.close();
		} else {
			// In this path XMLUtil.writeNode writes the tree into a StringWriter. The XML
			// declaration is written by hand ahead of it, as UTF-8 through an 8 KB buffer.
			Writer wout = new BufferedWriter(new OutputStreamWriter(os, "UTF8"),
					8192);

			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			XMLUtil.writeNode(header1, serializer, null, null);
			serializer.endDocument();
			wout.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
			wout.write(writer.toString());

			wout.flush();
			wout.close();
		}

	}

	/**
	 * The style id is the link's style id, which is the same value serializeLink puts in the
	 * relationship's style-id, so the content and styles documents refer to each other through it.
	 */
	private static Node serializeLinkStyle(Document doc, String key,
			LinkModel link) {
		Element style = doc.createElement("style");
		style.setAttribute("id", link.getStyleId());
		style.setAttribute("type", "relationship");

		Element props = doc.createElement("relationship-properties");
		style.appendChild(props);

		props.setAttribute("arrow-begin-class", getArrowBeginClass(link));
		props.setAttribute("arrow-end-class", getArrowEndClass(link));
		props.setAttribute("line-color", xMindColor(link.getColour()));

		return style;
	}

	/**
	 * The match ignores case, so "Default" or "DEFAULT" gives the normal arrow shape and any other
	 * value gives none.
	 */
	private static String getArrowBeginClass(LinkModel link) {
		return link.startArrow.toLowerCase().equals("default") ? "org.xmind.arrowShape.normal" : "org.xmind.arrowShape.none";
	}

	private static String getArrowEndClass(LinkModel link) {
		return link.endArrow.toLowerCase().equals("default") ? "org.xmind.arrowShape.normal" : "org.xmind.arrowShape.none";
	}

	/**
	 * The id matches the sheet's style-id set in serialize.
	 */
	private static Node serializeMapStyle(Document doc, MapModel mapModel) {

		// The map's background colour, converted by xMindColor, becomes the fill of the sheet's
		// style.
		Element mapStyle = doc.createElement("style");
		mapStyle.setAttribute("id", MAP_STYLE_ID);
		mapStyle.setAttribute("type", "map");
		Element mapProps = doc.createElement("map-properties");
		mapProps.setAttribute("svg:fill", xMindColor(mapModel.style.bgColour));
		mapStyle.appendChild(mapProps);

		return mapStyle;
	}

	private static Node serializeStyle(Document doc, String key,
			NodeModel nodeModel) {
		Element style = doc.createElement("style");
		style.setAttribute("id", key);
		style.setAttribute("type", "topic");
		Element props = doc.createElement("topic-properties");
		style.appendChild(props);

		String shape = getShapeClass(nodeModel);
		props.setAttribute("shape-class", shape);

		// Italic, bold and strike-through are each written only when set; an unset flag adds no
		// attribute.
		if (nodeModel.style.textItalic) {
			props.setAttribute("fo:font-style", "italic");
		}

		if (nodeModel.style.textBold) {
			props.setAttribute("fo:font-weight", "bold");
		}

		if (nodeModel.style.textStrike) {
			props.setAttribute("fo:text-decoration", "line-through");
		}
		props.setAttribute("fo:color", xMindColor(nodeModel.style.textColour));

		// For the graphic equal to NodeTextGraphic.ID the node colour is written as the line
		// colour; every other graphic writes it as the fill.
		if (nodeModel.style.graphic != NodeTextGraphic.ID) { // underline
			props.setAttribute("svg:fill", xMindColor(nodeModel.style.colour));
		} else {
			props.setAttribute("line-color", xMindColor(nodeModel.style.colour));
		}

		// diff is always 4, so a text size of 14 gives "10pt". The medium size writes no font-size
		// at all.
		int diff = Math.max(4, 0);
		if (nodeModel.style.textSize != NodeStyle.TEXT_MEDIUM) {
			props.setAttribute("fo:font-size",
					new StringBuilder().append(nodeModel.style.textSize - diff)
							.append("pt").toString());
		}
		return style;
	}

	/**
	 * The alpha is set to full, so the hex form always has 8 digits, and its first two digits are
	 * then dropped. For example, 0x05336699 gives "ff336699", then "#336699".
	 */
	private static String xMindColor(int color) {
		String sColor = Integer.toHexString(color | 0xFF000000).substring(2, 8);
		return "#" + sColor;
	}

	/**
	 * Maps the node's graphic number to a shape class: 0 and 1 give roundedRect, 2 gives ellipse,
	 * and 3 or any other value gives underline.
	 */
	private static String getShapeClass(NodeModel node) {
		String s = "";

		switch (node.style.graphic) {
		case 0: {
			s = "org.xmind.topicShape.roundedRect";
			break;
		}
		case 1: {
			s = "org.xmind.topicShape.roundedRect";
			break;
		}

		case 2: {
			s = "org.xmind.topicShape.ellipse";
			break;
		}

		case 3: {
			s = "org.xmind.topicShape.underline";
			break;
		}

		default: {
			s = "org.xmind.topicShape.underline";
			break;
		}
		}

		return s;
	}

	/**
	 * Content is written only when the map exists and has at least one floating node; otherwise
	 * fos receives nothing. Checked errors are printed and swallowed, so the caller sees no
	 * failure.
	 */
	public static void writeMap(MapModel map, OutputStream fos) {
		try {
			if (map != null && map.floatingNodes.size() > 0) {
				StringWriter writer = new StringWriter();
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(writer);
				serializer.startDocument("UTF8", true);

				serializeToStream(map, fos);

				serializer.endDocument();
			}
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream in 1 KB blocks. read returns -1 at the end of the stream, which the len <=
	 * 0 test catches. An empty stream still produces the entry, just with no data.
	 */
	private static void writeZipEntry(ZipOutputStream zip, String name,
			InputStream in) throws IOException {
		byte[] buf = new byte[1024];

		ZipEntry contentEntry = new ZipEntry(name);
		zip.putNextEntry(contentEntry);

		while (true) {
			int len = in.read(buf);

			if (len <= 0) {
				break;
			}

			zip.write(buf, 0, len);
		}

		zip.closeEntry();
	}

	private static void serializeToStream(MapModel map, OutputStream fout)
			throws ParserConfigurationException, SAXException, IOException,
			OutOfMemoryError {
		XMindWriter.serialize(map, fout);
	}

	/**
	 * Only floating node 0 is serialized, together with its whole subtree, as the sheet's root
	 * topic. The map needs at least one floating node, as writeMap checks, or get(0) throws.
	 */
	public static void serialize(MapModel map, OutputStream fos)
			throws ParserConfigurationException, SAXException, IOException,
			OutOfMemoryError {

		String h1 = "<xmap-content xmlns=\"urn:xmind:xmap:xmlns:content:2.0\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:svg=\"http://www.w3.org/2000/svg\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"2.0\"></xmap-content>";

		Document doc = XMLUtil.createDocument();
		Node header1 = XMLUtil.createDOM(h1);

		header1 = doc.importNode(header1, true); // true - deep import

		Element sheet = doc.createElement("sheet");
		sheet.setAttribute("style-id", MAP_STYLE_ID);

		// Serializing the root recursively also fills the static styles table for every node in
		// the tree.
		Element xMasterNode = serializeTopic(doc, map.floatingNodes.get(0));
		sheet.appendChild(xMasterNode);
		
		// This must come before the getDocumentElement call below, which needs the root to be
		// attached to the document.
		doc.appendChild(header1);

		// The sheet title is always "Sheet1". When App.supportsGetTextContent() is true the text
		// is set through GetSetXmlText; otherwise a text node is appended. The same two-way branch
		// is used for every text below.
		Element sheetTitle = doc.createElement("title");
		if (App.supportsGetTextContent()) {
			GetSetXmlText.getInstance().setText(sheetTitle, "Sheet1");
		} else {
			Node text = doc.createTextNode("Sheet1");
			setText(doc, sheetTitle, text);
		}

		sheet.appendChild(sheetTitle);

		// serializeLinks returns null for an empty link store, so no empty relationships element
		// is added in that case.
		Node links = serializeLinks(doc, map.linkStorage);
		if (links != null) {
			sheet.appendChild(links);
		}

		doc.getDocumentElement().appendChild(sheet);

		// The transform path leaves fos open, while the fallback path closes it through
		// out.close().
		if (App.supportsXmlTransform()) {
			XMLUtil.transformDoc(doc, fos);
		} else {
			Writer out = new BufferedWriter(
					new OutputStreamWriter(fos, "UTF8"), 8192);
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();

			xml.setOutput(writer);

			XMLUtil.writeNode(header1, xml, null, null);
			xml.endDocument();

			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
			out.write(writer.toString());

			out.flush();
			out.close();
		}
	}

	private static void setText(Document doc, Element node, Node text) {
		node.appendChild(text);
	}

	private static String getXmindUri(String uri) {
		return "file:" + uri;
	}

	/**
	 * Builds one topic and recurses through serializeSubTopics, so the element nesting follows the
	 * node tree. Child elements come in this order: title, notes, children, marker-refs,
	 * extensions.
	 */
	private static Element serializeTopic(Document doc, NodeModel nodeModel) {
		// The node is registered under the same id used for the topic's style-id. For example,
		// node id "n7" gives "n7style", which serializeStyles later turns into a topic style.
		styles.putStyle(getStyleId(nodeModel), nodeModel);
		Element xNode = doc.createElement("topic");
		xNode.setAttribute("id", nodeModel.getID());
		xNode.setAttribute("style-id", getStyleId(nodeModel));

		if (nodeModel.getLink() != null) {
			String href = nodeModel.getLink();
			xNode.setAttribute("xlink:href", href);
		}

		Element title = doc.createElement("title");

		if (nodeModel.pDock.collapsed) { // Folded to signify collapsed branch
			xNode.setAttribute("branch", "folded");
		}

		if (App.supportsGetTextContent()) {
			GetSetXmlText.getInstance().setText(title, nodeModel.getText());
		} else {
			Node text = doc.createTextNode(nodeModel.getText());
			setText(doc, title, text);
		}

		xNode.appendChild(title);

		// The note text is taken from richContent and written as plain text inside notes/plain.
		if (nodeModel.hasNote()) {
			Element noteHolder = doc.createElement("notes");
			Element plain = doc.createElement("plain");
			noteHolder.appendChild(plain);

			if (App.supportsGetTextContent()) {
				GetSetXmlText.getInstance().setText(plain,
						nodeModel.richContent);
			} else {
				Node note = doc.createTextNode(nodeModel.richContent);
				setText(doc, plain, note);
			}
			xNode.appendChild(noteHolder);
		}

		if ((nodeModel.subNodes != null) && (nodeModel.subNodes.size() > 0)) {
			xNode.appendChild(serializeSubTopics(doc, nodeModel));
		}

		if ((nodeModel.style.icons != null)
				&& (nodeModel.style.icons.size() > 0)) {
			Element icons = serializeIcons(doc, nodeModel);
			xNode.appendChild(icons);
		}

		if (nodeModel.getTask() != null) {
			Element task = serializeTask(doc, nodeModel);
			xNode.appendChild(task);
		}

		return xNode;
	}

	/**
	 * Each icon name is replaced by its entry in App.xmtsIconMapping when there is one; otherwise
	 * it is written unchanged as the marker id.
	 */
	private static Element serializeIcons(Document doc, NodeModel nodeModel) {
		Element refs = doc.createElement("marker-refs");
		for (String icon : nodeModel.style.icons) {
			String iValue = icon;
			
			if (App.xmtsIconMapping.containsKey(icon)) {
				iValue = App.xmtsIconMapping.get(icon);
			}
			
			Element eIcon = doc.createElement("marker-ref");
			eIcon.setAttribute("marker-id", iValue);
			refs.appendChild(eIcon);
		}
		return refs;
	}

	/**
	 * Task data goes into an extensions/extension/content block under provider
	 * org.xmind.ui.taskInfo. Start and end dates are written only when set, formatted by
	 * App.prettyDate. Priority and progress are always written as decimal text.
	 */
	private static Element serializeTask(Document doc, NodeModel nodeModel) {
		Element exts = doc.createElement("extensions");
		Element ext = doc.createElement("extension");
		ext.setAttribute("provider", "org.xmind.ui.taskInfo");
		Element content = doc.createElement("content");

		TaskModel task = nodeModel.getTask();

		if (task.getStart() != null) {
			Node start = createAttributeNode(doc, "start-date",
					App.prettyDate(task.getStart()));
			content.appendChild(start);
		}

		if (task.getEnd() != null) {
			Node end = createAttributeNode(doc, "end-date",
					App.prettyDate(task.getEnd()));
			content.appendChild(end);
		}

		Node priority = createAttributeNode(doc, "priority",
				new Integer(task.getPriority()).toString());
		content.appendChild(priority);

		Node progress = createAttributeNode(doc, "progress", new Integer(
				task.getProgress()).toString());
		content.appendChild(progress);

		ext.appendChild(content);
		exts.appendChild(ext);
		return exts;
	}

	/**
	 * Creates an element whose text is value. For example, name "priority" with value "3" gives a
	 * priority element containing 3.
	 */
	private static Node createAttributeNode(Document doc, String name,
			String value) {
		Element element = doc.createElement(name);

		if (App.supportsGetTextContent()) {
			GetSetXmlText.getInstance().setText(element, value);
		} else {
			Node text = doc.createTextNode(value);
			setText(doc, element, text);
		}

		return element;
	}

	private static String getStyleId(NodeModel node) {
		return new StringBuilder().append(node.getID()).append("style")
				.toString();
	}

	/**
	 * Wraps all child topics, in subNodes order, in a children/topics element of type attached.
	 */
	private static Node serializeSubTopics(Document doc, NodeModel nodeModel) {
		Element children = doc.createElement("children");
		Element xNode = doc.createElement("topics");
		xNode.setAttribute("type", "attached");

		for (NodeModel sNode : nodeModel.subNodes) {
			xNode.appendChild(serializeTopic(doc, sNode));

		}
		children.appendChild(xNode);
		return children;
	}

	/**
	 * Returns null only when the store has no links. If every link is invalid, the relationships
	 * element is returned empty.
	 */
	private static Element serializeLinks(Document doc, LinkStorageModel links) {

		Element xNode = null;

		if (links.getLinks().size() == 0) {
			xNode = null;
		} else {
			xNode = doc.createElement("relationships");

			for (LinkModel link : links.getLinks().values()) {
				// Only valid links become relationships, as in serializeStyles.
				if (link.isValid()) {
					xNode.appendChild(serializeLink(doc, link));
				}
			}
		}

		return xNode;

	}

	/**
	 * Each relationship joins end1, the source id, to end2, the destination id. It has two control
	 * points: index 0 from sourcePoint and index 1 from destPoint, written as integer svg:x and
	 * svg:y.
	 */
	private static Node serializeLink(Document doc, LinkModel link) {
		Element xNode = null;

		xNode = doc.createElement("relationship");
		xNode.setAttribute("end1", link.getSourceID());
		xNode.setAttribute("end2", link.getDestinationID());
		xNode.setAttribute("style-id", link.getStyleId());

		Element points = doc.createElement("control-points");

		Element point1 = doc.createElement("control-point");
		point1.setAttribute("index", "0");
		Element position1 = doc.createElement("position");
		position1
				.setAttribute("svg:x", new Integer(link.sourcePoint.x).toString());
		position1
				.setAttribute("svg:y", new Integer(link.sourcePoint.y).toString());

		Element point2 = doc.createElement("control-point");
		point2.setAttribute("index", "1");
		Element position2 = doc.createElement("position");
		position2.setAttribute("svg:x",
				new Integer(link.destPoint.x).toString());
		position2.setAttribute("svg:y",
				new Integer(link.destPoint.y).toString());

		point1.appendChild(position1);
		point2.appendChild(position2);

		points.appendChild(point1);
		points.appendChild(point2);

		xNode.appendChild(points);

		return xNode;
	}

	/**
	 * Shared table mapping style id to node. serializeTopic fills it and serializeStyles reads it;
	 * because it is a static field, its entries last between saves unless clear() is called.
	 */
	private static class XmindStyle {
		private HashMap<String, NodeModel> mStyles = new HashMap<String, NodeModel>();

		public XmindStyle() {
		}

		public void putStyle(String styleId, NodeModel node) {
			mStyles.put(styleId, node);
		}

		public HashMap<String, NodeModel> getStyles() {
			return mStyles;
		}

		public void clear() {
			mStyles.clear();
		}
	}

	/**
	 * Neither the meta document here nor the manifest below depends on the map being saved.
	 */
	private static String getMeta() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><meta xmlns=\"urn:xmind:xmap:xmlns:meta:2.0\" version=\"2.0\"/>";
	}

	private static String getManifest() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><manifest xmlns=\"urn:xmind:xmap:xmlns:manifest:1.0\"><file-entry full-path=\"content.xml\" media-type=\"text/xml\"/><file-entry full-path=\"META-INF/\" media-type=\"\"/><file-entry full-path=\"META-INF/manifest.xml\" media-type=\"text/xml\"/><file-entry full-path=\"meta.xml\" media-type=\"text/xml\"/></manifest>";
	}
}
