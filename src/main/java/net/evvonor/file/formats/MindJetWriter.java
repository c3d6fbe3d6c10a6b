/*
 * Converts a MapModel into a DOM tree of ap:-prefixed topic and relationship elements, then writes
 * it as XML. writeMap hands the map to serializeToStream, which calls serialize. serialize parses
 * a fixed header skeleton, adds any missing namespace declarations, and builds the root topic from
 * the first floating node. Subtopics are added recursively and relationships come from the map's
 * link storage. Each serializeX helper creates its element in the same Document and returns it, or
 * null when there is nothing to write, and serializeTopic decides which of those results to append
 * and in what order.
 */
package net.evvonor.file.formats;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.App;
import net.evvonor.models.LinkModel;
import net.evvonor.models.LinkStorageModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.StagingLink;
import net.evvonor.models.TaskModel;
import net.evvonor.views.graphics.NodeTextGraphic;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class MindJetWriter {
	/**
	 * Returns without writing when the map is null or has no floating nodes, because serialize
	 * reads floatingNodes.get(0). Checked exceptions are printed and rethrown wrapped in
	 * RuntimeException, while OutOfMemoryError passes straight through.
	 */
	public void writeMap(MapModel dMap, FileOutputStream fos) throws OutOfMemoryError {
		try {
			if(dMap == null || dMap.floatingNodes.size() <= 0) {
				return;
			}
			StringWriter sout = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(sout);
			xml.startDocument("UTF8", true);
			// The real output goes to fos through serialize with a null serializer, so serialize
			// picks either the transform path or the hand-written path and closes the stream
			// itself.
			serializeToStream(dMap, fos);
			xml.endDocument();
		}
		catch(DOMException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (SAXException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Each node in the list becomes an ap:Topic, and a node with children gets its own nested
	 * ap:SubTopics built by recursion. The recursion depth follows the depth of the tree, and an
	 * empty list yields an empty ap:SubTopics element.
	 */
	private Element serializeSubTopic(Document doc, List<NodeModel> nodes) {
		Element eSubTopic = doc.createElement("ap:SubTopics");
		for(NodeModel node :nodes) {
			Element eTopic =serializeTopic(doc, node);
			eSubTopic.appendChild(eTopic);
			if(node.subNodes != null && node.subNodes.size() > 0) {
				Element sTopics = serializeSubTopic(doc, node.subNodes);
				// serializeTopic always appends ap:TopicViewGroup first, so getFirstChild is
				// non-null and this puts ap:SubTopics ahead of every other child of the topic.
				eTopic.insertBefore(sTopics, eTopic.getFirstChild());
			}
		}
		return eSubTopic;
	}
	/**
	 * Children are added in a fixed order: TopicViewGroup, Text (holding Font and FontRange),
	 * Color, the optional NotesGroup, Offset, the optional IconsGroup, the optional SubTopicShape,
	 * the optional Task and the optional Hyperlink. Subtopics are inserted later by the callers.
	 */
	private Element serializeTopic(Document doc, NodeModel node) {
		Element xNode = doc.createElement("ap:Topic");
		xNode.setAttribute("OId", node.getMJID());
		Element fNode = doc.createElement("ap:Font");
		Element tNode = doc.createElement("ap:Text");
		doc.createElement("ap:TopicLayout");
		tNode.setAttribute("PlainText", node.getText());

		tNode.appendChild(fNode);
		Node frNode = serializeFontStyle(doc,node);
		if(frNode != null) {
			tNode.appendChild(frNode);
		}

		Element vNode = doc.createElement("ap:TopicViewGroup");
		vNode.setAttribute("ViewIndex", "0");
		Node colNode = serializeCollapsed(doc,node);
		if(colNode != null) {
			vNode.appendChild(colNode);
		}

		xNode.appendChild(vNode);
		xNode.appendChild(tNode);
		Node cNode = serializeColour(doc,node);
		// serializeColour always returns an element, so Color is appended without a null check.
		xNode.appendChild(cNode);
		Node notes = serializeNotes(doc,node);
		if(notes != null) {
		xNode.appendChild(notes);
		}
		Node oNode = serializeOffset(doc,node);
		xNode.appendChild(oNode);

		Node iNode = serializeIcons(doc,node);
		if(iNode != null) {
		xNode.appendChild(iNode);
		}

		Node gNode = serializeGraphic(doc,node);
		if(gNode != null) {
		xNode.appendChild(gNode);
		}
		if(node.getTask() != null) {
			xNode.appendChild(serializeTask(doc, node.getTask()));
		}
		if(node.getLink() != null) {
			Node hNode = serializeHyperLink(doc, node);
			xNode.appendChild(hNode);
		}
		return xNode;
	}

	/**
	 * serializeTopic calls this only when getLink is non-null. The Url attribute holds the link
	 * after it has been converted by getMindJetUrl.
	 */
	private Node serializeHyperLink(Document doc, NodeModel node) {
		Element hNode = doc.createElement("ap:Hyperlink");
		String url = node.getLink();
		if(url != null) {
			url = getMindJetUrl(url);
		}
		hNode.setAttribute("HyperlinkSourceHandling", "urn:mindjet:CopySource");
		hNode.setAttribute("HyperlinkType", "urn:mindjet:Unknown");
		hNode.setAttribute("Dirty", "0000000000000001");
		hNode.setAttribute("Hidden", "false");
		hNode.setAttribute("Name", "");
		hNode.setAttribute("Url", url);
		hNode.setAttribute("Target", "");
		hNode.setAttribute("Absolute", "false");
		hNode.setAttribute("CachedName", "");
		hNode.setAttribute("CachedDocumentExtension", "");
		return hNode;
	}

	/**
	 * Delegates the URL conversion to the shared uriToFreemind helper.
	 */
	private String getMindJetUrl(String url) {
		return Freemind.uriToFreemind(url);
	}
	/**
	 * Progress is written as a decimal string, and priority 2 ends in "Prio2" after the fixed
	 * prefix. StartDate and DeadlineDate appear only when the task has those dates.
	 */
	private Node serializeTask(Document doc, TaskModel task) {
		Element tNode = doc.createElement("ap:Task");
		tNode.setAttribute("TaskPercentage", new Integer(task.getProgress()).toString());
		tNode.setAttribute("TaskPriority", priority2String(task.getPriority()));
		tNode.setAttribute("Dirty", "0000000000000001");
		if(task.getStart() != null) {
			tNode.setAttribute("StartDate", date2String(task.getStart()));
		}
		if(task.getEnd() != null) {
			tNode.setAttribute("DeadlineDate", date2String(task.getEnd()));
		}
		return tNode;
	}

	private String priority2String(int priority) {
		return "urn:mindjet:Prio"+ priority;
	}

	/**
	 * A new formatter is made on each call. The pattern gives year-month-day, a literal T, then
	 * 24-hour time to the second, with no milliseconds or zone, in the default time zone.
	 */
	private String date2String(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return dateFormat.format(date);
	}
	/**
	 * Returns null only when style.icons is null. An empty list still produces an IconsGroup
	 * holding an empty Icons element, and icons with no entry in App.mjIconMapping are silently
	 * skipped.
	 */
	private Node serializeIcons(Document doc, NodeModel node) {
		Element xIcon;
		Node iconsGroup = null;
		NodeStyle style = node.style;
		Node xIcons;
		if(style.icons != null) {
			iconsGroup = doc.createElement("ap:IconsGroup");
			xIcons = doc.createElement("ap:Icons");
			iconsGroup.appendChild(xIcons);
			if(style.icons.size() > 0) {
				for(String icon : style.icons) {
					xIcon = doc.createElement("ap:Icon");
					String mjIcon = App.mjIconMapping.get(icon);
					String xsiType ="ap:StockIcon";
					if(mjIcon != null) {
						xIcon.setAttribute("xsi:type", xsiType);
						xIcon.setAttribute("IconType", mjIcon);
						xIcons.appendChild(xIcon);
					}
				}
			}
		}
		return iconsGroup;
	}
	/**
	 * The same style.colour is written as LineColor or as FillColor, never both, depending on the
	 * graphic.
	 */
	private Node serializeColour(Document doc, NodeModel node) {
		Element cNode = doc.createElement("ap:Color");
		// graphic 3 is the underline style, which has no fill
		if(node.style.graphic == NodeTextGraphic.ID) {
			cNode.setAttribute("LineColor", hexColour(node.style.colour));
		}
		else {
			cNode.setAttribute("FillColor", hexColour(node.style.colour));
		}
		return cNode;
	}
	/**
	 * Reads node.pDock, so every node passed here needs a non-null pDock. An element comes back
	 * only for collapsed nodes, and null otherwise.
	 */
	private Node serializeCollapsed(Document doc, NodeModel node) {
		Element element = null;
		if(node.pDock.collapsed) {
			element = doc.createElement("ap:Collapsed");
			element.setAttribute("Collapsed", "true");
		}
		return element;
	}
	/**
	 * A direction of 0 or more gives CX 40 and a negative direction gives -40. A node with no dock
	 * gets an Offset element with no attributes.
	 */
	private Node serializeOffset(Document doc, NodeModel node) {
		Element oNode = doc.createElement("ap:Offset");
		if(node.dock != null) {
			if(node.dock.direction >= 0) {
				oNode.setAttribute("CX", "40.00");
			}
			else {
				oNode.setAttribute("CX", "-40.00000");
			}
		}
		return oNode;
	}
	private Node serializeFontStyle(Document doc, NodeModel node) {
		Element frNode = doc.createElement("ap:FontRange");
		// Always evaluates to 2, so the written size is two less than the style's size. For
		// example, 14 becomes 12, which equals the check below and Size is left out, while 16 is
		// written as "14".
		int textSizeDiff = Math.max(2, 0);
		int textSize = node.style.textSize - textSizeDiff;
		if(textSize != 12) {
			frNode.setAttribute("Size",""+textSize);
		}
		frNode.setAttribute("Color", hexColour(node.style.textColour));
		frNode.setAttribute("From", "0");
		// To is the last character index, inclusive: "abc" gives 2. Empty text gives 0, the same
		// as From. getText must not return null here.
		if(node.getText().length() > 0) {
			frNode.setAttribute("To", ""+ (node.getText().length()-1));
		}
		else {
			frNode.setAttribute("To", "0");
		}
		if(node.style.textBold) {
			frNode.setAttribute("Bold", "true");
		}
		if(node.style.textItalic) {
			frNode.setAttribute("Italic", "true");
		}
		if(node.style.textStrike) {
			frNode.setAttribute("Strikethrough", "true");
		}
		return frNode;
	}
	/**
	 * Graphics 0 to 3 map to the four shape names. Any other value returns null, and
	 * serializeTopic then writes no shape element.
	 */
	private Node serializeGraphic(Document doc, NodeModel node) {
		Element gNode = doc.createElement("ap:SubTopicShape");
		switch(node.style.graphic) {
		case 0:
			gNode.setAttribute("SubTopicShape", "urn:mindjet:RoundedRectangle");
			break;
		case 1:
			gNode.setAttribute("SubTopicShape", "urn:mindjet:Rectangle");
			break;
		case 2:
			gNode.setAttribute("SubTopicShape", "urn:mindjet:Oval");
			break;
		case 3:
			gNode.setAttribute("SubTopicShape", "urn:mindjet:Line");
			break;
		default:
			gNode = null;
		}
		return gNode;
	}
	/**
	 * The rich content goes in as a single text node inside html, so any markup in it is escaped
	 * on output rather than kept as child elements.
	 */
	private Element serializeNotes(Document doc, NodeModel node) {
		Element nNode;
		if(node.richContent == null || node.richContent.length() == 0) {
			nNode = null;
		}
		else {
			nNode = doc.createElement("ap:NotesGroup");
			Element xhNode = doc.createElement("ap:NotesXhtmlData");
			Element hNode = doc.createElement("html");
			hNode.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
			hNode.appendChild(doc.createTextNode(node.richContent));
			xhNode.appendChild(hNode);
			nNode.appendChild(xhNode);
		}
		return nNode;
	}
	/**
	 * Only links whose isValid is true are written. Their order follows the iteration order of the
	 * storage map's values.
	 */
	private Element serializeLinks(Document doc, LinkStorageModel links) {
		Element xNode = doc.createElement("ap:Relationships");
		for( LinkModel link :links.getLinks().values()) {
			if(link.isValid()) {
				xNode.appendChild(serializeLink(doc,link));
			}
		}
		return xNode;
	}
	/**
	 * Builds two ConnectionGroups: index 0 for the source end and index 1 for the destination end.
	 * Each holds a Connection with the object reference and point, plus a ConnectionStyle with the
	 * arrow shape.
	 */
	private Element serializeLink(Document doc, LinkModel link) {
		Element xNode = doc.createElement("ap:Relationship");
		Element rNode = doc.createElement("ap:AutoRoute");
		rNode.setAttribute("AutoRouting","false");
		for(int i=0;i<2;i++) {
			Element cgNode = doc.createElement("ap:ConnectionGroup");
			cgNode.setAttribute("Index",""+i);
			Element cNode = doc.createElement("ap:Connection");
			Element csNode = doc.createElement("ap:ConnectionStyle");
			Element oNode = doc.createElement("ap:ObjectReference");
			int direction = 1;

			if(i == 0) {
				if(link.invertSource()) {
					direction = -1;
				}
				oNode.setAttribute("OIdRef", link.getSourceNode().getMJID());
				// The division is done in float, so the result can be fractional. CX is negated
				// when that end is inverted, but CY never is.
				cNode.setAttribute("CX", "" + link.sourcePoint.x / (float) StagingLink.MJ_SCALE_FACTOR * direction);
				cNode.setAttribute("CY", "" + link.sourcePoint.y / (float) StagingLink.MJ_SCALE_FACTOR);
				csNode.setAttribute("ConnectionShape",arrowShape(link.startArrow));
			}
			else {
				if(link.invertDestination()) {
					direction = -1;
				}
				oNode.setAttribute("OIdRef", link.getDestinationNode().getMJID());
				cNode.setAttribute("CX", "" + link.destPoint.x / (float) StagingLink.MJ_SCALE_FACTOR * direction);
				cNode.setAttribute("CY", "" + link.destPoint.y / (float) StagingLink.MJ_SCALE_FACTOR);
				csNode.setAttribute("ConnectionShape",arrowShape(link.endArrow));			
			}
			cNode.appendChild(oNode);
			cgNode.appendChild(cNode);
			cgNode.appendChild(csNode);
			xNode.appendChild(cgNode);
		}
		if(link.colour != null) {
			Element colNode = doc.createElement("ap:Color");
			colNode.setAttribute("LineColor",hexColour(link.colour));
			xNode.appendChild(colNode);
		}

		Element lNode = doc.createElement("ap:LineStyle");
		lNode.setAttribute("LineDashStyle","urn:mindjet:Solid");
		xNode.appendChild(lNode);

		// AutoRoute is created first but appended last, after the optional Color and the
		// LineStyle.
		xNode.appendChild(rNode);
		return xNode;
	}



	/**
	 * Return the MindJet name for an arrow shape. Return null
	 * if there's no match, to indicate an invalid name.
	 * @param shape Freemind name of arrow shape
	 * @return String describing shape for MindJet file
	 */
	private String arrowShape(String shape) {
		// Lower-casing lets "Default" or "NONE" match. Any other name returns null.
		String s = shape.toLowerCase();
		return s.equals("default") ? "urn:mindjet:OpenArrow" :
			s.equals("none") ? "urn:mindjet:NoArrow" : null;

	}
	/**
	 * Adds each xmlns declaration as a plain attribute only when it is absent, to the map element
	 * and to cor:Custom. Declarations that already exist are left untouched.
	 */
	private void fixNamespaces(Node header, Node custom, Document doc) {
		NamedNodeMap attrs = ((Element) header).getAttributes();
		Node attr;
		if(attrs.getNamedItem("xmlns:ap") == null) {
			attr = doc.createAttribute("xmlns:ap");
			attr.setNodeValue("http://schemas.mindjet.com/MindManager/Application/2003");
			attrs.setNamedItem(attr);
		}
		if(attrs.getNamedItem("xmlns:cor") == null) {
			attr = doc.createAttribute("xmlns:cor");
			attr.setNodeValue("http://schemas.mindjet.com/MindManager/Core/2003");
			attrs.setNamedItem(attr);
		}
		if(attrs.getNamedItem("xmlns:pri") == null) {
			attr = doc.createAttribute("xmlns:pri");
			attr.setNodeValue("http://schemas.mindjet.com/MindManager/Primitive/2003");
			attrs.setNamedItem(attr);
		}
		if(attrs.getNamedItem("xmlns:xsi") == null) {
			attr = doc.createAttribute("xmlns:xsi");
			attr.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
			attrs.setNamedItem(attr);
		}
		attrs = ((Element) custom).getAttributes();
		if(attrs.getNamedItem("xmlns:cst0") == null) {
			attr = doc.createAttribute("xmlns:cst0");
			attr.setNodeValue("http://schemas.mindjet.com/MindManager/UpdateCompatibility/2004");
			attrs.setNamedItem(attr);
		}
	}
	/**
	 * Only the first floating node is written as the root topic, so the list must be non-empty.
	 * The output goes to xml when it is given, and otherwise to os.
	 */
	public void serialize(MapModel map, OutputStream os, XmlSerializer xml) throws ParserConfigurationException, SAXException, IOException, OutOfMemoryError {
		// Fixed skeleton: the map element, a cor:Custom element and an empty ap:OneTopic, which
		// later receives the root topic.
		String headerXml = "<ap:Map xmlns:ap=\"http://schemas.mindjet.com/MindManager/Application/2003\" xmlns:cor=\"http://schemas.mindjet.com/MindManager/Core/2003\" xmlns:pri=\"http://schemas.mindjet.com/MindManager/Primitive/2003\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Dirty=\"0000000000000001\" OId=\"2Whbu+J/RwWa2hz1HuZBWw==\" Gen=\"0000000000000000\" xsi:schemaLocation=\"http://schemas.mindjet.com/MindManager/Application/2003 http://schemas.mindjet.com/Min\">";
		headerXml += "<cor:Custom xmlns:cst0=\"http://schemas.mindjet.com/MindManager/UpdateCompatibility/2004\" Index=\"0\" Dirty=\"0000000000000000\" Uri=\"http://schemas.mindjet.com/MindManager/UpdateCompatibility/2004\" cst0:UpdatedCategories=\"true\" cst0:UpdatedVisibilityStyle=\"true\"/>";
		headerXml += "<ap:OneTopic/>";
		headerXml += "</ap:Map>";

		Document doc = XMLUtil.createDocument();
		Node header = XMLUtil.createDOM(headerXml);

		// The header was parsed into a different Document, and DOM refuses to append a node owned
		// by another document, so it is imported into doc first.
		header = doc.importNode(header, true);
		Node custom = ((Element) header).getElementsByTagName("cor:Custom").item(0);
		fixNamespaces(header, custom, doc);
		NodeList topicPoint = ((Element)header).getElementsByTagName("ap:OneTopic");
		Element xMasterNode = serializeTopic(doc, map.floatingNodes.get(0));
		if(map.floatingNodes.get(0).subNodes != null) {
			xMasterNode.insertBefore(serializeSubTopic(doc, map.floatingNodes.get(0).subNodes), xMasterNode.getFirstChild());
		}
		Element xLinks = serializeLinks(doc, map.linkStorage);
		// The root topic is placed inside ap:OneTopic, and the relationships become the last child
		// of the map element.
		topicPoint.item(0).appendChild(xMasterNode);
		((Element) header).appendChild(xLinks);
		// Makes the header the document element, which the transform path writes out.
		doc.appendChild(header);
		if(xml != null) {
			// Writes the tree into the caller's serializer; os is neither flushed nor closed on
			// this path.
			XMLUtil.writeNode(header, xml, null, null);
		}
		else {
			if(App.supportsXmlTransform()) {
				XMLUtil.transformDoc(doc, os);
				os.flush();
				os.close();
			}
			else {
				// No XML transform available: write the tree by hand with a pull serializer.
				Writer out = new BufferedWriter(new OutputStreamWriter(os, "UTF8"), Integer.parseInt("2000",16));
				StringWriter sout = new StringWriter();		
				XmlSerializer xml2= Xml.newSerializer();
				xml2.setOutput(sout);
				XMLUtil.writeNode(header, xml2, null, null);
				// No startDocument is called on xml2, so the XML declaration is written by hand
				// below. endDocument closes any open tags and flushes the output into sout before
				// it is read.
				xml2.endDocument();
				
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
				out.write(sout.toString());				
				out.flush();
				out.close();
			}
		}
	}
	private Element serializeMapStyle(Document doc, MapModel map) {
		Element sNode = doc.createElement("ap:StyleGroup");
		Element bgNode = doc.createElement("ap:BackgroundFill");
		sNode.appendChild(bgNode);
		bgNode.setAttribute("FillColor", hexColour(map.style.bgColour));
		return sNode;
	}
	/**
	 * Passes a null serializer so that serialize writes to fout and closes it.
	 */
	private void serializeToStream(MapModel map, FileOutputStream fout) throws ParserConfigurationException, SAXException, IOException, OutOfMemoryError {
		serialize(map, fout, null);
	}

	/**
	 * toHexString gives unsigned lowercase hex without leading zeros. For example, 0xFF336699
	 * becomes "ff336699", 255 becomes "ff" and is replaced by "ff000000", and 0x1234 stays "1234".
	 */
	private String hexColour(int colour) {
		String col = Integer.toHexString(colour);
		if(col.length() < 4) {
			col ="ff000000";
		}
		return col;
	}
}
