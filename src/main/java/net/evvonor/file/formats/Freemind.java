package net.evvonor.file.formats;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.App;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.models.TaskModel;
import net.evvonor.views.graphics.NodeBasicGraphic;
import net.evvonor.views.graphics.NodeGraphic;
import net.evvonor.views.graphics.NodeMasterGraphic;
import net.evvonor.views.graphics.NodeOvalGraphic;
import net.evvonor.views.graphics.NodeTextGraphic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

// Freemind xml map file format reader/writer
public class Freemind implements IFileFormat, IXMLFileType{
	
	private final int UNKOWN = 0;
	private final int NODE   = 1;
	private final int ATTRIBUTE = 2;
	private final int ACTUAL_ATTRIBUTE = 3;
	
	// maps names of graphics to their respective classes
	private HashMap<String, Class<? extends NodeGraphic>> graphicHash;
	
	/**
	 * Constructor
	 */
	public Freemind() {
		
		graphicHash = new HashMap<String, Class<? extends NodeGraphic>>();
		graphicHash.put(NodeBasicGraphic.class.getSimpleName().toString(), NodeBasicGraphic.class);
		graphicHash.put(NodeMasterGraphic.class.getSimpleName().toString(), NodeMasterGraphic.class);
		graphicHash.put(NodeTextGraphic.class.getSimpleName().toString(), NodeTextGraphic.class);
		graphicHash.put(NodeOvalGraphic.class.getSimpleName().toString(), NodeOvalGraphic.class);
	}
	
	@Override
	public MapModel read(Document source) {
		return null;
	}

	@Override
	public void save(MapModel map, FileOutputStream out) {
	}

	@Override
	public void readXMLNode(Node node) {
	}

	@Override
	public MapModel readHeader(ResourceModel rModel) {
		return null;
	}
	
	@Override
	public void readRoot(Node node) {
	}

	/**
	 * opens an entire map from disk into memory
	 * 
	 * @param mRes   the resource that points to the disk location
	 * 
	 * @return  succesfully loaded map, null if none available
	 */
	public MapModel openMap(ResourceModel mRes) {
		MapModel model;
		File file = mRes.getFile();
		mRes.setFile(file);
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		
		InputStreamReader isReader = null;
		try {
			
			isReader = new InputStreamReader(new FileInputStream(file), "UTF8");
			InputSource iSource = new InputSource(isReader);
			
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(iSource);
			
			model = readMap(doc, false, mRes);
	        model.resource = mRes;
	        
	        isReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			model = null;
		} finally {
			if (isReader != null){
				try {
					isReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return model;
	}
	
	/**
	 * Reads the map (or only its header) from the specified document
	 * 
	 * @param doc mapfile to read from
	 * 
	 * @return reconstructed map or null if not able
	 */
	public MapModel readMap(Document doc, boolean headerOnly, ResourceModel resource){
		
		MapModel map = new MapModel();
		map.resource = resource;
		
		Node root = doc.getDocumentElement();
		
		if (root!= null){
			
			// look at root attributes
			Node colourAttr = root.getAttributes().getNamedItem("BGCOLOR");	
			if (colourAttr != null){
				
				String colour = colourAttr.getNodeValue();
				
				try {
					colour = colour.subSequence(1, colour.length()).toString();
					Integer col = 0xFF000000;
					col += Integer.parseInt(colour, 16);
					map.style.bgColour = col;
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			// look at first node
			Node node = root.getFirstChild();
			
			while (node != null){
				
				node.getAttributes();
				
				if (isMindNode(node)){
					NodeModel master = readNode(node, map, 0);
					master.setMaster(true);
					
					if (headerOnly & node.hasChildNodes() == true){
						
					}
					else
						if(node.hasChildNodes()){
							Node xSubNode = node.getFirstChild();	
							master = getNodeChildren(master, xSubNode, map, 0);
						}
					
					// --- finalize the look and feel
					if (headerOnly == false){
						master.applyStyle();
						master.graphic.resize();
					}
					
		        	map.addMaster(master);
				}				
				
				try {
					node = node.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					node = null;
				}
			}
			
			map.postInit();
			return map;
		}
		return null;
	}
	
	/**
	 * Writes the map as xml into the given stream
	 * 
	 * @param map       map to write
	 * @param foStream  stream to write to
	 *   
	 * @return  true if the map was written, otherwise false
	 */
	public static boolean saveMap(MapModel map, FileOutputStream foStream){
		try {
			if (map != null && map.floatingNodes.size() > 0) {
				Writer out = new BufferedWriter(new OutputStreamWriter(foStream, "UTF8"), 8192);
				out.write(map.toXML());
				out.flush();
				out.close();
				return true;	        
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return false;
	}
	
	/**
	 * returns true, if xNode is of type <node></node>
	 * 
	 * is case insensitive
	 */
	private boolean isMindNode(Node node){
		
		return (node.getNodeType() == Node.ELEMENT_NODE &&
				      ((Element)node).getTagName().toLowerCase().equals("node"));
	}
	
	/**
	 * Reads the header of the map at the given resource
	 * 
	 * @param mRes where to load the file from
	 * 
	 * @return a MapModel object or null if error
	 */
	public MapModel getHeader(ResourceModel mRes){
		
		switch (mRes.getFileType()){
				
			case FREEMIND:
				
				File file = mRes.getFile();
				mRes.setFile(file);
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

				InputStream iStream = null;
				try {
					
					iStream = new FileInputStream(file);
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(iStream);

					MapModel mModel = readMap(doc, true, mRes);
					mModel.resource = mRes;
					
					return mModel;
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (iStream != null){
						try {
							iStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				break;
				
			default:
				break;
		}
		
		return null;
	}

	/**
	 * reads a single node from the given xml node
	 * 
	 * @param xNode	    the xml node to read from
	 * @param map       the map to put the created node into
	 * @param direction the inherited direction of the node
	 * 
	 * @return  a NodeModel object
	 */
	private NodeModel readNode(Node xNode, MapModel map, int direction) {
		NodeModel node = null;		
		
		if (xNode.getNodeType() == Node.ELEMENT_NODE){
			
			String tagName = ((Element)xNode).getTagName().toLowerCase();
			
			if (tagName.equals("node")) {

				NamedNodeMap attr = xNode.getAttributes();
				
				if (attr != null){
					
					Node idAttr 				= attr.getNamedItem("ID");			// --- (optional) node id
					Node textAttr 				= attr.getNamedItem("TEXT");		// --- node text
					Node posAttr 				= attr.getNamedItem("POSITION");	// --- left or right position based on parents direction
					Node graphicAttr 			= attr.getNamedItem("STYLE");		// --- the name of the graphic used (not very Freemind compliant, but Java/Android...)
					Node foldedAttr 			= attr.getNamedItem("FOLDED");      // --- true or false
					Node colourAttr 			= attr.getNamedItem("COLOR");       // --- text colour
					Node linkAttr 				= attr.getNamedItem("LINK");        // --- link to file
					Node selectedAttr 			= attr.getNamedItem("SELECTED");    // --- true if node was selected
					
					// --- find out node text
					String nodeText = "";
										
					// --- Make sure that text is correct
					if(textAttr != null){
						String text = textAttr.getNodeValue();
						if(text == null) text = "";
						Spanned formatted = Html.fromHtml(App.nl2br(App.partialEscapeHtml(text)));
						text = formatted.toString();
						nodeText = text;
					}
					
					// --- create template node
					node = new NodeModel(nodeText,false,map.style,map);
					
					// --- give it an id, if it has one
					if (idAttr != null){
						String nodeID = idAttr.getNodeValue();
						
						if(nodeID.length() > 0){
							node.setID(nodeID);
							map.setNodeID(node, false);
						}
					}
					
					// --- find out direction if present, otherwise use inherited direction
					if (posAttr != null){
						
						String sDirection = posAttr.getNodeValue().toLowerCase();
						
						if (sDirection.equals("left"))
							direction = -1;
						else
							if (sDirection.equals("right"))
								direction = 1;
					}
					
					// --- create link to file resource if given
					if (linkAttr != null){
						String link = linkAttr.getNodeValue();
						
						if (link != null){
							
							if (link.contains(":") == false){ // assume that this is file link
								link = "file:" + link;
							}
						}
						node.setLink(link, map.resource);
					}
					
					node.bounds.left = direction;
					
					// --- mark node as collapsed if it is folded
					if (foldedAttr != null){
						
						String sFolded = foldedAttr.getNodeValue();
						
						if (sFolded != null){
							sFolded = sFolded.toLowerCase();
						}
						
						if (sFolded.equals("true")){
							node.pDock.collapsed = true;
						}
					}
					
					// --- retrieve text colour if present
					if (colourAttr != null){
						String colour = colourAttr.getNodeValue();
						
						try {
							colour = colour.subSequence(1, colour.length()).toString();
							Integer col = 0xFF000000;
							try {
								col += Integer.parseInt(colour, 16);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							node.style.textColour = col;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					node.style.graphic = NodeTextGraphic.ID;
					
					if (graphicAttr != null){
						String title = graphicAttr.getNodeValue();
						Class<? extends NodeGraphic> nClass = graphicHash.get(title);
						if (nClass != null){
							if (nClass.equals(NodeBasicGraphic.class))
								node.style.graphic = NodeBasicGraphic.ID;
							if (nClass.equals(NodeMasterGraphic.class))
								node.style.graphic = NodeMasterGraphic.ID;
							if (nClass.equals(NodeOvalGraphic.class))
								node.style.graphic = NodeOvalGraphic.ID;
							if (nClass.equals(NodeTextGraphic.class))
								node.style.graphic = NodeTextGraphic.ID;
						}
					}
					
					// --- mark node as selected if so specified
					if (selectedAttr != null){
						String sSelected = selectedAttr.getNodeValue();
						if (sSelected != null){
							sSelected = sSelected.toLowerCase();
							if (sSelected.equals("true")){
								map.state.setSelectedNode(node);
							}
						}
					}
				}
			}
		}
		
		node.applyStyle();
		node.graphic.resize();
		
		return node;
	}
	
	/**
	 * Read all Attribute data from the given xml node
	 * 
	 * @param xNode  node to extract the attribute from
	 * 
	 * @return a HashMap of the attributes as key-value-pairs
	 */
	private HashMap<String,String> readAttribute(Node xNode) {
		
		HashMap<String, String> attribs = null;
		
		if (xNode.getNodeType() == Node.ELEMENT_NODE){
			
			attribs = new HashMap<String, String>();
			String tagName = ((Element)xNode).getTagName().toLowerCase();
			
			if (tagName.equals("font")){
				
				Node aFontSize = xNode.getAttributes().getNamedItem("SIZE");
				Node aBold     = xNode.getAttributes().getNamedItem("BOLD");
				Node aStrike   = xNode.getAttributes().getNamedItem("STRIKE");
				Node aItalic   = xNode.getAttributes().getNamedItem("ITALIC");

				if (aFontSize != null){
					try {
						Integer fSize = new Integer(aFontSize.getNodeValue());
						attribs.put("font-size", fSize.toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				if (aBold != null){
					if (aBold.getNodeValue().toLowerCase().equals("true")){
						attribs.put("font-bold", "true");
					}
				}
				
				if (aStrike != null){
					if (aStrike.getNodeValue().toLowerCase().equals("true")){
						attribs.put("font-strike", "true");
					}
				}
				
				if (aItalic != null){
					if (aItalic.getNodeValue().toLowerCase().equals("true")){
						attribs.put("font-italic", "true");
					}
				}
			}
			
			if (tagName.equals("edge")){
				Node aColor = xNode.getAttributes().getNamedItem("COLOR");
				
				if (aColor != null){
					String colour = aColor.getNodeValue();
					
					try {
						colour = colour.subSequence(1, colour.length()).toString();
						Integer col = 0xFF000000;
						try {
							col += Integer.parseInt(colour, 16);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						attribs.put("edge-colour", new Integer(col).toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (tagName.equals("icon")){
				Node aIcon = xNode.getAttributes().getNamedItem("BUILTIN");
				
				if (aIcon != null){
					String icon = aIcon.getNodeValue();
					
					try {
						attribs.put("icon", icon);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if (tagName.equals("hook")){
				
				Node aName = xNode.getAttributes().getNamedItem("NAME");
				
				if (aName != null){
					
					String name = aName.getNodeValue();
					
					if (name != null && "note".equals(name.toLowerCase())){
						
						String content = null;
						
						// --- handle html as is
						if (App.supportsGetTextContent()){
							NodeTextReader nTReader = new NodeTextReader(xNode);
							content = nTReader.getText();
						} else {
							content = getText(xNode);
						}
						
						if (content != null){
							
							content = content.trim();
							
							if (content.length() > 0){
								attribs.put("rich-content-note", content);
							}
						}
						
					// --- special case for notes stored by the NodeNote plugin
					} else if (name != null && "accessories/plugins/NodeNote.properties".toLowerCase().equals(name.toLowerCase())){
						
						String content = getText(xNode);
						
						if (content != null){
							
							content = content.trim();
							
							if (content.length() > 0){
								content = Html.fromHtml(Uri.decode(content)).toString();
								attribs.put("rich-content-note", content);
							}
						}
					}
				}
			}
			
			if (tagName.equals("richcontent")){
				
				Node aType = xNode.getAttributes().getNamedItem("TYPE");
				
				if (aType != null){
					String type = aType.getNodeValue().toLowerCase();
					if (type.equals("note")){

						try{
							String content = getText(xNode);
							attribs.put("rich-content-note", content);
						} catch (Exception e){
							e.printStackTrace();
						}
						
					} else if (type.equals("node")){
						try {
							
							String content = getText(xNode);
							content = App.removeLineReturns(content);
							content = App.partialEscapeHtml(content);
							content = Html.fromHtml(content).toString();
							
							attribs.put("html-text", content);
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			
			if (tagName.equals("arrowlink")){
				Node destinationID 	 = xNode.getAttributes().getNamedItem("DESTINATION");
				Node startInclanation= xNode.getAttributes().getNamedItem("STARTINCLINATION");
				Node endInclanation  = xNode.getAttributes().getNamedItem("ENDINCLINATION");
				Node arrowID		 = xNode.getAttributes().getNamedItem("ARROW_ID");
				Node aColor 		 = xNode.getAttributes().getNamedItem("COLOR");
				Node startArrow 	 = xNode.getAttributes().getNamedItem("STARTARROW");
				Node endArrow 		 = xNode.getAttributes().getNamedItem("ENDARROW");	
				
				if (aColor != null){
					String colour = aColor.getNodeValue();
					colour = colour.subSequence(1, colour.length()).toString();
					Integer col = 0xFF000000;
					try {
						col += Integer.parseInt(colour, 16);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					attribs.put("link-colour", new Integer(col).toString());
				} else {
					attribs.put("link-colour", "");
				}
				attribs.put("link-destination-id", destinationID.getNodeValue());
				if (startInclanation != null){					
					attribs.put("link-start-inclination", startInclanation.getNodeValue().toLowerCase());
				} else {  // a default one suitable for freemind
					attribs.put("link-start-inclination","50;200");
				}
				if (endInclanation != null){					
					attribs.put("link-end-inclination", endInclanation.getNodeValue().toLowerCase());
				} else {
					attribs.put("link-end-inclination","50;200");
				}
				if (arrowID != null){
					attribs.put("link-id", arrowID.getNodeValue());
				} else {
					attribs.put("link-id", null);
				}
				if (startArrow != null){
					attribs.put("link-start-arrow", startArrow.getNodeValue());
				} else {
					attribs.put("link-start-arrow", null);
				}
				if (endArrow != null){
					attribs.put("link-end-arrow", endArrow.getNodeValue());
				} else {
					attribs.put("link-end-arrow", null);
				}
			}
			
			// --- read out attribute tags
			if (tagName.equals("attribute")){
				
				Node name  = xNode.getAttributes().getNamedItem("NAME");
				Node value = xNode.getAttributes().getNamedItem("VALUE");
				
				attribs.put(name.getNodeValue(), value.getNodeValue());				
			}
		}		
		
		return attribs;
	}
	
	/**
	 * adds attributes to the specified node
	 * 
	 * @param node           the node to add the attributes to
	 * @param map            the map the node belongs to
	 * @param attribs        the HashMap containing the attribute data
	 * @param actualAttribs  the HashMap containing the attribute tag data
	 * 
	 * @return  the node with the attributes applied
	 */
	private NodeModel infuseNode(NodeModel node, MapModel map, HashMap<String, ArrayList<String>> attribs, HashMap<String, String> actualAttribs){
		
		// --- put attributes into place
		if (attribs.isEmpty() == false){
			
			if (attribs.containsKey("font-size")){
				try {
					node.style.textSize = new Integer(attribs.get("font-size").get(0));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			if (attribs.containsKey("font-bold")){
				if (attribs.get("font-bold").get(0).toLowerCase().equals("true")){
					node.style.textBold = true;
				}
			}
			
			if (attribs.containsKey("font-italic")){
				if (attribs.get("font-italic").get(0).toLowerCase().equals("true")){
					node.style.textItalic = true;
				}
			}

			if (attribs.containsKey("font-strike")){
				if (attribs.get("font-strike").get(0).toLowerCase().equals("true")){
					node.style.textStrike = true;
				}
			}
			
			if (attribs.containsKey("edge-colour")){
				try {
					node.style.colour = new Integer(attribs.get("edge-colour").get(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (attribs.containsKey("icon")){
				try {
					node.style.icons = attribs.get("icon");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (attribs.containsKey("rich-content-note")){
				try {
					node.richContent = attribs.get("rich-content-note").get(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (attribs.containsKey("html-text")){				
				try {
					node.setText(attribs.get("html-text").get(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (attribs.containsKey("link-destination-id")){
				if (attribs.containsKey("link-start-inclination")){
					if (attribs.containsKey("link-end-inclination")){
						try {
							for(int i = 0; i < attribs.get("link-id").size(); i++){
								LinkModel link = new LinkModel(map);
								link.setID(attribs.get("link-id").get(i)); // may be possibly null
								String[] start = attribs.get("link-start-inclination").get(i).split(";");
								String[] end   = attribs.get("link-end-inclination").get(i).split(";");
								
								link.sourcePoint.x = new Integer(start[0]);
								link.sourcePoint.y = new Integer(start[1]);
								link.destPoint.x   = new Integer(end[0]);
								link.destPoint.y   = new Integer(end[1]);
								
								link.setDestinationID(attribs.get("link-destination-id").get(i));
								link.setSourceID(node.getID());
								
								String sColour = attribs.get("link-colour").get(i);
								
								if (sColour.length() == 0){
									link.colour = null;
								} else {
									link.colour = new Integer(sColour);
								}
								
								String startArrow = attribs.get("link-start-arrow").get(i);
								String endArrow   = attribs.get("link-end-arrow").get(i);
								
								if (startArrow != null){
									link.startArrow = startArrow;
								}
								
								if (endArrow != null){
									link.endArrow = endArrow;
								}
								
								// --- delay adding the link until we have read all nodes
								map.linkStorage.putDelayedLink(link);
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}

		// --- read the actual Attribute Data
		if (actualAttribs != null){

			for (String key: actualAttribs.keySet()){
				
				if (key.equals("task:start-date")){
					prepNodeForTask(node);
					Date start = App.uglyDate(actualAttribs.get("task:start-date"));
					node.getTask().setStart(start);
					continue;
				}
				
				if (key.equals("task:end-date")){
					prepNodeForTask(node);
					Date end = App.uglyDate(actualAttribs.get("task:end-date"));
					node.getTask().setEnd(end);
					continue;
				}
				
				if (key.equals("task:progress")){
					prepNodeForTask(node);
					try {
						Integer progress = new Integer(actualAttribs.get("task:progress"));
						node.getTask().setProgress(progress);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				if (key.equals("task:priority")){
					prepNodeForTask(node);
					try {
						Integer priority = new Integer(actualAttribs.get("task:priority"));
						node.getTask().setPriority(priority);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// --- finally readjust size for graphic
		node.applyStyle();
		node.graphic.resize();
		
		return node;
	}
	
	/**
	 * creates a date object from the given string
	 * which has the millisecond value of the date
	 * 
	 * @param dateText  the string containing the millisecond value
	 * @return the generated date object
	 */
	private Date readDate(String dateText){
		Date date = null;
		
		try {
			date = new Date(new Long(dateText));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return date;
	}
		
	/**
	 * creates a task object for this node if it does not have one already
	 * 
	 * @param node
	 */
	private void prepNodeForTask(NodeModel node){
		if (node.getTask() == null){
			TaskModel task = new TaskModel();
			node.setTask(task);
		}
	}
	
	/**
	 * Determines which kind of node is represented by the specified XML node
	 * 
	 * @param xmlNode  xml node to look at
	 * 
	 * @return 0,1,2,3 depending on what the node represents
	 */
	private int indentifyXMLNode(Node xmlNode){
		
		if (xmlNode.getNodeType() == Node.ELEMENT_NODE){
			
			Element eNode = (Element) xmlNode;
			String tagName = eNode.getTagName().toLowerCase();

			if (tagName.equals("node")){
				return NODE;
			} else if (tagName.equals("richcontent")){
				return ATTRIBUTE;
			} else if (tagName.equals("edge")){
				return ATTRIBUTE;
			} else if (tagName.equals("font")){
				return ATTRIBUTE;
			} else if (tagName.equals("text")){
				return ATTRIBUTE;
			} else if (tagName.equals("hook")){
				return ATTRIBUTE;
			} else if (tagName.equals("")){
				return ACTUAL_ATTRIBUTE;
			} else if (tagName.equals("icon")){
				return ATTRIBUTE;
			} else if (tagName.equals("arrowlink")){
				return ATTRIBUTE;
			} else if (tagName.equals("attribute")){
				return ACTUAL_ATTRIBUTE;
			}
		}		
		
		return UNKOWN;
	}
	
	/**
	 * Recursively reads all node data from xNode
	 * and sets relevant structure in node 
	 * Upon encountering another node, it will call this method
	 * with the node as it's parameter
	 * 
	 * @param node       the node that shall be described by firstChild and its siblings
	 * @param firstChild the first xml node of the children-definitions of node
	 * @param map        the map that definition applies to
	 * @param direction  the flow direction in which the nodes are
	 * 
	 * @return  node with the structure and data read applied
	 */
	private NodeModel getNodeChildren(NodeModel node, Node firstChild, MapModel map, int direction){
		
		HashMap<String, ArrayList<String>> attribs = null;
		HashMap<String, String> actualAttribs = null;
		int nType;
		NodeModel sNode;
		Node xSubNode;
		
		while (firstChild != null) {
			
			nType = indentifyXMLNode(firstChild);
			
			switch (nType) {
			
				case NODE:
					sNode = readNode(firstChild, map, direction);
					direction = sNode.bounds.left;
					
					// --- recursively read children of this child
					if(firstChild.hasChildNodes()){
						xSubNode = firstChild.getFirstChild();							
						sNode = getNodeChildren(sNode, xSubNode, map, direction);
					}
					
			        node.addSub(sNode);
			        
			        break;
			        
				case ATTRIBUTE:
					
					HashMap<String, String> singleAttrib = readAttribute(firstChild);
					
					if (singleAttrib.size() > 0){
						
						if(attribs == null){
							attribs = new HashMap<String, ArrayList<String>>();
						}
						
						for (String key: singleAttrib.keySet()) {
							
							if (attribs.get(key) == null){									
								attribs.put(key, new ArrayList<String>());
							}
							
							attribs.get(key).add(singleAttrib.get(key));
						}
					}
					
					break;
					
				case UNKOWN:
					break;
					
				case ACTUAL_ATTRIBUTE:
					
					HashMap<String, String> attrib = readAttribute(firstChild);
					
					if (attrib.size() > 0){
						
						if (actualAttribs == null){
							actualAttribs = new HashMap<String, String>();
						}
						
						for (String key: attrib.keySet()){
							actualAttribs.put(key, attrib.get(key));
						}
					}
					
					break;
			}
			
			try {
				firstChild = firstChild.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				firstChild = null;
			}
		}
		
		if (attribs != null || actualAttribs != null){
			
			if(attribs != null && attribs.containsKey("compatibility-warning")){
				map.compatibilityWarning = true;
			}
			
			infuseNode(node, map, attribs != null ? attribs : new HashMap<String, ArrayList<String>>(), actualAttribs);
		}
		
		return node;
	}
	
	/**
	 * gets the note text out of a node
	 * 
	 * @param xNode  the xmlNode as input
	 * @return  the string containing the text, empty if none could be found
	 */
	private String getTextNote(Node xNode){
		
		String content = "";
		
		while (xNode != null){
			
			if ((xNode instanceof Element) == false){
				
				if (xNode.getNodeValue() != null){
					content += xNode.getNodeValue() + "\n";
				}
			}
			
			if (xNode.hasChildNodes()){
				String sContent = "";
				
				sContent = getTextNote(xNode.getFirstChild());
				
				if (sContent != null){
					content += sContent + "\n";
				}
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		
		return content;
	}
	
	public String getXml(Node node){
		
		StringBuilder buffer = new StringBuilder();
		String s;
		
		if (node == null){
			
			s = "";
			
		} else {
		
			if (node instanceof Document){
				
				buffer.append(getXml(node.getFirstChild()));
				
			} else if (node instanceof Element){
				
				Element element = (Element) node;
				buffer.append("<");
				buffer.append(element.getNodeName());
				if (element.hasAttributes()){
					
					NamedNodeMap map = element.getAttributes();
					for (int i = 0; i < map.getLength(); i++){
						Node n = map.item(i);
						
						buffer.append(" ");
						buffer.append(n.getNodeName());
						buffer.append("=\"");
						buffer.append(n.getNodeValue());
						buffer.append("\" ");
					}
				}
				
				buffer.append(">");
				
				NodeList children = element.getChildNodes();
				for (int i = 0; i< children.getLength(); i++){
					buffer.append(getXml(children.item(i)));
				}
				
				buffer.append("</");
				buffer.append(element.getNodeName());
				buffer.append(">");

			} else if (node != null) {
				if (node.getNodeValue() != null)
					buffer.append(node.getNodeValue());
			}
			
			s = buffer.toString();
		}
		
		return s;
	}
	
	public static String getText(Node node){
		
		StringBuilder buffer = new StringBuilder();
		String s;
		
		if (node == null){
			
			s = "";
			
		} else {
		
			if (node instanceof Document){
				
				buffer.append(Freemind.getText(node.getFirstChild()));
				
			} else if (node instanceof Element){
				
				Element element = (Element) node;
				
				NodeList children = element.getChildNodes();
				for (int i = 0; i< children.getLength(); i++){
					buffer.append(Freemind.getText(children.item(i)));
				}

			} else if (node != null) {
				
				if (node instanceof Text){
					if (node.getNodeValue() != null){
						String nValue = node.getNodeValue();
						buffer.append(nValue);
					}
				}
				
				// process entity references
				if (node instanceof EntityReference){
					if (node.getNodeName() != null){
						String nValue = node.getNodeName();
						if (nValue.charAt(0) == '#'){
							nValue = nValue.substring(1);
						}
						if (nValue.length() > 0){
							try {
								char uCode = (char) new Integer(nValue).intValue();
								buffer.append(uCode);
							} catch (Exception e){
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
	
	/**
	 * Is intended to create a freemind compatible source string from
	 * the given thinking space source
	 * 
	 * Strips the file scheme when relative paths are enabled
	 */
	public static String uriToFreemind(String link){
		
		if(App.relativePaths){
			if (link == null){
				
				link = null;		
	
			} else
			if (link.startsWith("file://")){
				
				link = link.substring(7);
				
			} else
			if (link.startsWith("file:")){
				
				link = link.substring(5);				
			}
		}
		
		return link;
	}
	
	public class NodeTextReader{
		
		private Node node;
		
		/**
		 * Constructor
		 * 
		 * @param node the node to read
		 */
		public NodeTextReader(Node node){
			this.node = node;
		}
		
		/**
		 * @return the text content of the node
		 */
		public String getText(){
			
			return this.node.getTextContent();
		}
	}
}
