package net.evvonor.file.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper class for XML.
 */
public class XMLUtil {

	/**
	 * <p>
	 * Returns all the text nodes in the XML document as a String.
	 * </p>
	 * <p>
	 * The method gets all descendants of the node that are text nodes and
	 * concatenates all of the text in the text nodes into a String.
	 * Numeric entity references are added as the character they stand for.
	 * </p>
	 * <p>
	 * If no text nodes, returns "".
	 * </p>
	 * 
	 * @param node
	 * @return A String with the text concatenated.
	 */
	public static String getText(Node node) {
		// Get all text nodes
		// concatenate them into a String
		// return it
		StringBuilder buffer = new StringBuilder();
		String s;
		// A null node gives an empty string, which also covers an empty Document.
		if (node == null) {
			s = "";
		} else {
			if (node instanceof Document) {
				buffer.append(getText(((Document) node).getDocumentElement()));
			} else if (node instanceof Element) {
				Element element = (Element) node;
				NodeList children = element.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					buffer.append(getText(children.item(i)));
				}
			} else {
				// This null check is always true here, since the null case was handled above.
				if(node != null) {
					// deal with text node
					if (node instanceof Text && node.getNodeValue() != null) {
						String nValue = node.getNodeValue();
						buffer.append(nValue);
					}

					// deal with entity reference
					if (node instanceof EntityReference
							&& node.getNodeName() != null) {
						String nValue = node.getNodeName();
						// Assumes a non-empty name; "#65" and "65" both become the character 'A',
						// and a name that is not a number is logged and skipped.
						if (nValue.charAt(0) == '#') {
							nValue = nValue.substring(1);
						}
						if (nValue.length() > 0) {
							try {
								buffer.append((char) new Integer(nValue)
										.intValue());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}                     
				}
			}
			s = buffer.toString();
		}
		return s;
	}
	public final static Document createDocument()
	throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory
		.newInstance();
		dbf.setNamespaceAware(true);

		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}   
	public final static Element createDOM(String strXML)
	throws ParserConfigurationException, SAXException, IOException {
		Document xmlDoc = createDocument(strXML);
		Element e = xmlDoc.getDocumentElement();
		// Merges adjacent text nodes before the copy is returned.
		e.normalize();
		// A deep clone is returned, so the element still belongs to the parsed document and must
		// be imported before use elsewhere.
		return (Element) e.cloneNode(true);
	}
	public final static Document createDocument(String strXML)
	throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory
		.newInstance();
		dbf.setNamespaceAware(true);

		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		InputSource sourceXML = new InputSource(new StringReader(strXML));
		return db.parse(sourceXML);
	}

	// Writes the node and its following siblings; an open tag is closed
	// when the next sibling is reached or when there is none left.
	public final static void  writeNode(Node node, XmlSerializer xml, String currentNS, String currentTag) throws IOException {
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			if(currentTag != null) {
				xml.endTag(currentNS, currentTag);
				xml.text("\n");				
			}
			Element eNode = (Element) node;
			currentTag = eNode.getTagName();
			// The namespace is always null, so prefixed names such as "ap:Topic" are written as
			// literal tag names.
			currentNS = null;
			xml.startTag(currentNS, currentTag);
			NamedNodeMap attributes = node.getAttributes();
			for(int i=0;i<attributes.getLength();i++) {
				Node attribute = attributes.item(i);
				String name = attribute.getNodeName();
				String value = attribute.getNodeValue();
				xml.attribute(null, name, value);
			}
		}
		else {
			if(currentTag != null) {
				xml.endTag(currentNS, currentTag);
				currentTag = null;
			}
			if(node.getNodeType() == Node.COMMENT_NODE) {
				xml.comment(node.getNodeValue());
			} else if(node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				xml.processingInstruction(node.getNodeName() + " " + node.getNodeValue());
			} else {
				xml.text(node.getNodeValue());
			}
		}
		// Children are written recursively, starting a fresh chain with no open tag.
		if (node.hasChildNodes()) writeNode(node.getFirstChild(), xml, null, null);
		Node nextSibling = null;
		// Walks siblings recursively, so very long sibling lists add one stack frame each.
		try { nextSibling = node.getNextSibling();} catch(IndexOutOfBoundsException e) {}
		if(nextSibling == null) {
			if(currentTag != null ) {
				xml.endTag(currentNS, currentTag);
			}
		}
		else {
			// The open tag is passed on so the next sibling's element closes it first, and a
			// newline follows it.
			writeNode(nextSibling, xml, currentNS, currentTag);
		}
	}    
	public static void transformDoc(final Document doc,final OutputStream fos) {
		// All the work happens in the XmlTransformer constructor.
		new XmlTransformer(doc, fos);
	}
}
