/*
 * Saves and loads lists of NodeStyle as XML files. save builds a NodeStyles element with one
 * NodeStyle child per style, each filled in by serializeStyle, and serializeDocument writes it as
 * UTF-8 through an XmlSerializer. read parses a file into a DOM, refusing DOCTYPE declarations
 * where the parser supports that, and readStyles turns each NodeStyle child into a NodeStyle
 * through readNodeStyle. hexColour writes colours as eight hex digits, and string2Colour reads
 * them back after the first two digits are dropped, so loaded colours are fully opaque.
 */
package net.evvonor;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.file.formats.XMLUtil;
import net.evvonor.models.NodeStyle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class NodeStyleUtil {
    /**
     * If createDocument fails nothing is written; write failures are printed and not passed to the
     * caller.
     */
    public static void save(ArrayList<NodeStyle> styles, File file) {

        Document doc = null;

        try {
            doc = XMLUtil.createDocument();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (doc != null) {

            // The element is created by doc but not appended to it; serializeDocument writes from
            // this element directly.
            Element header = doc.createElement("NodeStyles");

            for (NodeStyle style : styles) {
                Node node = NodeStyleUtil.serializeStyle(doc, style);
                header.appendChild(node);
            }

            try {
                NodeStyleUtil.serializeDocument(header, file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void serializeDocument(Element root, File file) throws IllegalArgumentException, IllegalStateException, IOException {
        // Opening the stream truncates any existing file before serialization starts.
        FileOutputStream fout = new FileOutputStream(file);
        try {
        Writer out = new BufferedWriter(new OutputStreamWriter(fout,
                "UTF8"), 8192);

        // The whole tree is serialized into memory and then written to the file in one call.
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();

        serializer.setOutput(writer);

        NodeStyleUtil.serialize(root, serializer);

        serializer.endDocument();

        String doc = writer.toString();

        out.write(doc);
        out.flush();
        out.close();
        } finally {
            // Runs even if serialization throws, so the file handle is released in every case.
            fout.close();
        }
    }

    private static void serialize(Element root, XmlSerializer serializer) {
        try {
            // An IOException is printed and not rethrown, so serializeDocument still writes
            // whatever the writer holds.
            XMLUtil.writeNode(root, serializer, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns null when reading or parsing fails in any way, which is distinct from the empty list
     * returned for a file with no NodeStyle elements.
     */
    public static ArrayList<NodeStyle> read(File file) {
        ArrayList<NodeStyle> list;

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // refuse DTDs so that no external entities get resolved, where the parser supports it
        try {
            // Parsers that do not know this feature throw here; the exception is ignored and
            // parsing goes on without it.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }
        try {
            InputStreamReader isReader = new InputStreamReader(new FileInputStream(file), "UTF8");
            try {
            InputSource iSource = new InputSource(isReader);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            list = readStyles(docBuilder.parse(iSource));
            } finally {
                isReader.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Walks only the root's direct children; text nodes and elements of other names are skipped.
     */
    private static ArrayList<NodeStyle> readStyles(Document doc) {
        ArrayList<NodeStyle> styles = new ArrayList<NodeStyle>();
        Node root = doc.getDocumentElement();

        if (root.hasChildNodes()) {
            Node node = root.getFirstChild();
            while (node != null) {
                switch (identify(node)) {
                    case NODE_STYLE:
                        NodeStyle style = readNodeStyle((Element) node);
                        styles.add(style);
                        break;
                }
                try {
                    node = node.getNextSibling();
                } catch (IndexOutOfBoundsException e) {
                    node = null;
                }
            }

        }
        return styles;
    }

    /**
     * Missing numeric attributes throw NumberFormatException and a missing colour throws on
     * substring(2) of an empty string; both reach read's catch and make read return null. Any
     * boolean text other than "true", in any case, gives false.
     */
    private static NodeStyle readNodeStyle(Element element) {
        NodeStyle style = new NodeStyle();

        String sTextSize = element.getAttribute("TextSize");
        String sTextItalic = element.getAttribute("TextItalic");
        String sTextBold = element.getAttribute("TextBold");
        String sTextStrike = element.getAttribute("TextStrike");
        // substring(2) drops the first two hex digits, the alpha that hexColour writes, so the
        // colour is parsed from its six RGB digits.
        String sTextColor = element.getAttribute("TextColor").substring(2);

        String sGraphic = element.getAttribute("Graphic");
        String sColor = element.getAttribute("Color").substring(2);
        String sIcons = element.getAttribute("Icons");

        style.textSize = Integer.parseInt(sTextSize);
        style.textItalic = Boolean.parseBoolean(sTextItalic);
        style.textBold = Boolean.parseBoolean(sTextBold);
        style.textStrike = Boolean.parseBoolean(sTextStrike);

        style.textColour = string2Colour(sTextColor);

        style.graphic = Integer.parseInt(sGraphic);
        style.colour = string2Colour(sColor);

        if (sIcons != null && sIcons.trim().length() > 0) {
            // Example: "a,b" gives [a, b]; spaces around names are kept.
            style.icons = new ArrayList<String>(Arrays.asList(sIcons.split(",")));
        }

        return style;
    }

    /**
     * Tag names are compared in lower case, so "NodeStyle" and "nodestyle" both match; identify
     * returns only NODE_STYLE or UNKOWN.
     */
    private static NTYPE identify(Node node) {
        return (node.getNodeType() == Node.ELEMENT_NODE &&
                ((Element)node).getTagName().toLowerCase().equals("nodestyle")) ? NTYPE.NODE_STYLE : NTYPE.UNKOWN;
    }

    /**
     * Builds the element read back by readNodeStyle; the Icons attribute is left out when
     * style.icons is null.
     */
    protected static Node serializeStyle(Document doc, NodeStyle style) {
        Element xNode = doc.createElement("NodeStyle");

        xNode.setAttribute("TextSize", "" + style.textSize);
        xNode.setAttribute("TextItalic", "" + style.textItalic);
        xNode.setAttribute("TextBold", "" + style.textBold);
        xNode.setAttribute("TextStrike", "" + style.textStrike);
        xNode.setAttribute("TextColor", hexColour(style.textColour));

        xNode.setAttribute("Graphic", "" + style.graphic);
        xNode.setAttribute("Color", "" + hexColour(style.colour));

        if (style.icons != null) {
            xNode.setAttribute("Icons", App.join(style.icons, ","));
        }

        return xNode;
    }

    /**
     * Example: 0xff336699 gives "ff336699" and 0x0000ff gives "000000ff"; %x prints a negative int
     * as its unsigned bits.
     */
    private static String hexColour(int colour) {
        // Padded to eight digits, so the alpha always fills the first two.
        return String.format("%08x", colour);
    }

    /**
     * Example: "336699" parses to 0x336699, and adding 0xff000000 gives 0xff336699; null gives
     * opaque black. Parsing in base 16 accepts either letter case.
     */
    private static int string2Colour(String hexColour) {
        if (hexColour == null) hexColour = "000000";

        hexColour = hexColour.toUpperCase();
        int baseColour = 0xff000000; // android uses hex ordering ARGB

        return baseColour + Integer.parseInt(hexColour, 16);
    }

    /**
     * Kinds of child node recognised while reading; identify never returns ICON.
     */
    private enum NTYPE {
        NODE_STYLE,
        ICON,
        UNKOWN,
    }
}
