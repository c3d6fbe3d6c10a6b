/*
 * Sorts resource records by their pending state, writes them into one "sync" XML request, posts it
 * to the cloud servlet and applies the server's reply to the records. dispatch drives the flow:
 * downloadBit, uploadBit and removeBit each add their section to one shared serializer. post sends
 * the request with the session cookie, and response reads the reply. For each map the reply
 * returns, response builds a new ResourceModel, stores the map as a revision and sets it active
 * through SchemaManager, and updates the matching record in the caller's list. Uploads the server
 * confirms are matched by name and finished in uploadSuccess.
 */
package net.evvonor.cloud;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.evvonor.App;
import net.evvonor.file.MapFactory;
import net.evvonor.file.formats.MindJetReader;
import net.evvonor.file.formats.MindJetWriter;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class SyncManager {
	
	
	public SyncManager() {
		
	}
	
		
	/**
	 * Returns the records that response builds from the reply, or null when no record is pending,
	 * when writing the request fails or when the reply cannot be parsed.
	 */
	public ArrayList<ResourceModel> dispatch(ArrayList<ResourceModel> mResources) {
		ArrayList<ResourceModel> up = new ArrayList<ResourceModel>();
		ArrayList<ResourceModel> down = new ArrayList<ResourceModel>();
		ArrayList<ResourceModel> remove = new ArrayList<ResourceModel>();
		// state 1: pending upload, 2: pending download, 9: pending removal
		for (ResourceModel mRes : mResources) {
			// The switch has no default, so records in any other state go into none of the three
			// lists and are not sent.
			switch (mRes.getState()) {
				case ResourceModel.UPLOAD:
					up.add(mRes);
					break;
					
				case ResourceModel.DOWNLOAD:
					down.add(mRes);
					break;
					
				case ResourceModel.REMOVE:
					remove.add(mRes);
					break;
			}
		}
			
		// The whole request is built in memory before anything is sent, with sections in the order
		// download, upload, remove.
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		ArrayList<ResourceModel> syncedMaps;
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "sync");
			downloadBit(serializer, down);
			uploadBit(serializer, up);
			removeBit(serializer, remove);
			serializer.endTag("", "sync");
			serializer.endDocument();
			// The emptiness check comes after serializing, so an empty "sync" element is built but
			// never posted, and dispatch then returns null.
			if (!up.isEmpty() || !down.isEmpty() || !remove.isEmpty()) {
				String rXML = post(writer.toString());
				syncedMaps = response(rXML, mResources);
				return syncedMaps;
			}
						
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

		
		
	}
	
	
	/**
	 * UPLOADID is the record's position in rModels and is counted even when a record is skipped,
	 * so IDs can have gaps: if the second of three maps fails to open, the tags carry 0 and 2.
	 * Exceptions are caught per record, so one bad map does not stop the loop.
	 */
	public void uploadBit(XmlSerializer s, ArrayList<ResourceModel> rModels){
		int i =0;
		for (ResourceModel rModel: rModels){
			try {
				MapFactory mf = new MapFactory();
				MapModel mModel = mf.openMap(rModel);
				// openMap reports a broken map as null; it is skipped before its tag is opened.
				if (mModel == null) throw new IOException("Cannot open " + rModel.getFileName());
				s.startTag("", "upload");
				s.attribute("", "UPLOADID", ""+i);
				// XmlSerializer requires attributes before any child content, so TYPE and the
				// other attributes are written before the map body.
				switch (rModel.getFileType()){				
				case FREEMIND:
					s.attribute("", "TYPE", "freemind");
					mModel.xmlSerialize(s);
					break;

				case MINDJET_XML:
					MindJetWriter mjw = new MindJetWriter();
					s.attribute("", "TYPE", "mindjet");
					s.attribute("", "NAME", rModel.getName());
					s.attribute("", "FILE", rModel.getFileName());
					s.attribute("", "DATE", ""+rModel.getDate());
					s.attribute("", "MAPID", ""+rModel.getMapID());
					try {
						mjw.serialize(mModel, null,  s);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					break;
					
				// Other file types still produce an upload tag, but it holds only UPLOADID and no
				// map content.
				default:
					break;
				}
				s.endTag("", "upload");
				s.text("\n");
			} catch (IOException ioException){
				ioException.printStackTrace();
			} catch (ParserConfigurationException pException){
				pException.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			i++;
		}
	}
	
	
	/**
	 * Each remove tag names the map by MAPID alone.
	 */
	public void removeBit (XmlSerializer s, ArrayList<ResourceModel> rModels){
		try {
			int i=0;
			for (ResourceModel rModel : rModels) {
				s.startTag("", "remove");
				s.attribute("", "MAPID", ""+rModel.getMapID());
				s.endTag("", "remove");
				s.text("\n");
				i++;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	/**
	 * Each download tag sends the map id together with the revision held locally.
	 */
	public void downloadBit(XmlSerializer s, ArrayList<ResourceModel> rModels){
		try {
			for (ResourceModel rModel: rModels){
				s.startTag("", "download");
				s.attribute("", "MAPID", ""+rModel.getMapID());
				s.attribute("", "REVISION", ""+rModel.getRevision());
				s.endTag("", "download");
				s.text("\n");
			}
		} catch (IOException ioException){
			ioException.printStackTrace();
		}
	}
	
	/**
	 * Returns the response body as a string, or null on a protocol or I/O failure.
	 * App.HTTP_TIMEOUT sets both the connection timeout and the read timeout.
	 */
	private String post(String XML) {
		
		HttpParams httpParams = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
    	HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httppost = new HttpPost(Cloud.getServletPath()+"Sync");
        // The session is carried by Cloud.cookie, sent as a raw cookie header.
        httppost.setHeader("cookie", Cloud.cookie);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // The request XML travels as the form field "xml", UTF-8 encoded.
            nameValuePairs.add(new BasicNameValuePair("xml", XML));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            response.getEntity().writeTo(ostream);
            String result = new String(ostream.toString().getBytes(), "UTF-8");
            return result;
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	
        } catch (IOException e) {
        	e.printStackTrace();
        } 
		return null;
	}

	/**
	 * Walks only the direct children of the reply's root element. Map and upload entries add
	 * records to the result. Remove entries change records in mResources in place and add nothing
	 * to the result.
	 */
	public ArrayList<ResourceModel> response(String xml, ArrayList<ResourceModel> mResources) {
		Document document;
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		ArrayList<ResourceModel> result = new ArrayList<ResourceModel>();
	    docBuilderFactory = DocumentBuilderFactory.newInstance();
	    docBuilderFactory.setNamespaceAware(true);
	    SchemaManager sm = new SchemaManager();
	    try
	    {
	       StringReader reader = new StringReader(xml);
           InputSource source = new InputSource(reader);
	       docBuilder = docBuilderFactory.newDocumentBuilder();
	       try
	       {
	           document = docBuilder.parse(source);
	       }
	       catch (Exception e)
	       {
	    	   e.printStackTrace();
	           return null;
	       }
	    
		Node node = document.getDocumentElement().getFirstChild();
		while (node != null)
		{
			// Attributes are read before the type check, but attr is used only inside the element
			// branch.
			NamedNodeMap attr = node.getAttributes();
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				String tagName = ((Element)node).getTagName().toLowerCase();
				// getTagName keeps any prefix, so both the plain and the prefixed ap:map forms are
				// accepted, compared in lower case.
				if (tagName.equals("map") || tagName.equals("ap:map")) {
	                Node aName = attr.getNamedItem("NAME");
	                Node aRev = attr.getNamedItem("REVISION");
	                Node aMapID = attr.getNamedItem("MAPID");
	                Node aDate = attr.getNamedItem("DATE");
	                Node aFile = attr.getNamedItem("FILE");
	                Node aUser = attr.getNamedItem("USER");
	                
	                try {
	                	ResourceModel rModel = new ResourceModel();
	                	if (aName != null) rModel.setName(aName.getNodeValue());
	                	// A malformed REVISION throws a NumberFormatException that is caught at
	                	// the end of this block, which drops the whole map entry. A malformed
	                	// MAPID is caught right away and only leaves the id unset.
	                	if (aRev != null) rModel.setRevision(new Integer(aRev.getNodeValue()));
	                	if (aMapID != null) {
	                		try {
	                			rModel.setMapID(new Long(aMapID.getNodeValue()), ResourceModel.Cloud.CLOUD);
	                		} catch (NumberFormatException e) {
	                			
	                		}
	                	}
	                	if (aUser != null) rModel.setUser(aUser.getNodeValue());
	                	if (aDate != null) {
	                		try {
	                			rModel.setDate(Long.parseLong(aDate.getNodeValue()));
	                		} catch (NumberFormatException e) {
	                			e.printStackTrace();
	                		}
	                	}
	                	// Starts as true so that an entry without a FILE attribute is still
	                	// processed.
	                	boolean fileInMapFolder = true;
	                	if (aFile != null) {
	                		String fileName = aFile.getNodeValue();
	                		File file = new File(App.filePath+fileName);
	                		// An entry whose FILE resolves outside App.filePath gets no file, and
	                		// the check below then skips it.
	                		fileInMapFolder = isInFolder(App.filePath, file);
	                		if (fileInMapFolder) rModel.setFile(file);
	                	}

	                	
	                	// The map subtree is cloned into a fresh document so that the readers see
	                	// the map as the document root.
	                	Document mapDoc = docBuilder.newDocument();
	                	try {
	                		if (!fileInMapFolder) {
	                			throw new IOException("File name outside of map folder: " + aFile.getNodeValue());
	                		}
	                		Node nNode = node.cloneNode(true);
	                		Node iMapNode = mapDoc.importNode(nNode, true);
	                		mapDoc.appendChild(iMapNode);
	                		MapModel mModel = null;
	                		// The reader is chosen from the record's file type. Any other type
	                		// leaves mModel null, so the next line throws and the catch below
	                		// drops the entry.
	                		switch (rModel.getFileType()) {
	                			case FREEMIND:
	                				MapFactory mf = new MapFactory();
	                				mModel = mf.readMap(mapDoc, false, rModel);
	                				break;
	                			case MINDJET_XML:
	                				MindJetReader mjr = new MindJetReader();
	                				mModel = mjr.readMap(mapDoc, false, rModel);
	                				break;
	                			default:
	                				break;
	                		}
	                		mModel.resource = rModel;
	                		sm.storeRevision(mModel);
	                		sm.setActive(mModel);
	                		rModel.setState(ResourceModel.OK);
	                		// Only the first cloud record with the same MAPID is updated. It takes
	                		// the reply's revision, user and date.
	                		for (ResourceModel map : mResources) {
	                			if (!map.isCloud(ResourceModel.Cloud.CLOUD)) continue;
	                			long thisID = rModel.getMapID();
	                			if (map.getMapID().longValue() == thisID) {
	                				map.setState(ResourceModel.OK);
	                				map.setRevision(rModel.getRevision());
	                				map.setUser(rModel.getUser());
	                				map.setDate(rModel.getDate());
	                				break;
	                			}
	                		}
	                		result.add(rModel);
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                	
	                } catch (NumberFormatException e) {
	                	e.printStackTrace();
	                }				
				}
				// A confirmed removal detaches the matching local record from the cloud by
				// clearing its MAPID and setting its state back to OK.
				if (tagName.equals("remove")) {
					Node aMapID = attr.getNamedItem("MAPID");
					try {
						Long mapID = new Long(aMapID.getNodeValue());
						for (ResourceModel rModel : mResources) {
							if (rModel.getMapID() == null) continue;
							if (rModel.getMapID().equals(mapID)) {
								rModel.setState(ResourceModel.OK);
								rModel.setMapID(null, ResourceModel.Cloud.NONE);
								break;
							}
						}
					} catch (NumberFormatException e) {
						
					}
				}
				// Upload replies are matched to a pending UPLOAD record by name, ignoring case,
				// not by UPLOADID. A reply named "Plan" matches a local record named "plan", and
				// the first match wins.
				if (tagName.equals("upload")) {
					Node aName = attr.getNamedItem("NAME");
					Node aMapID = attr.getNamedItem("MAPID");
					Node aUser = attr.getNamedItem("USER");
					Node aFile = attr.getNamedItem("FILE");
					Node aRev = attr.getNamedItem("REVISION");
					try {
						Long mapID = new Long(aMapID.getNodeValue());
						String name = aName.getNodeValue();
						String user = aUser.getNodeValue();
						Integer rev = null;
						// REVISION is optional here. If it is missing or malformed, the record
						// gets a null revision.
						if (aRev != null) {
							try {
								rev = new Integer(aRev.getNodeValue());
							} catch (NumberFormatException e) {
								
							}
						}
						ResourceModel uploadModel = null;
						for (ResourceModel rModel : mResources) {
							if (rModel.getName() == null) continue;
							if (rModel.getState() != ResourceModel.UPLOAD) continue;
							if (rModel.getName().toLowerCase().equals(name.toLowerCase())) {
								uploadModel = rModel;
								break;
							}
						}
						if (uploadModel != null) {
							uploadSuccess(uploadModel, mapID, user, rev);
							result.add(uploadModel);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			try
			{
				// An IndexOutOfBoundsException from the DOM is treated as the end of the children.
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		return result;
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	        return null;
	    }
	
	}
	
	/**
	 * Both paths are made canonical so that ".." segments and symbolic links are resolved before
	 * the prefix test. The separator is appended so that a sibling folder sharing the prefix, such
	 * as "/maps2/x" checked against base "/maps", does not match. If making a path canonical
	 * fails, the method returns false.
	 */
	private static boolean isInFolder(String folder, File file) {
		try {
			String basePath = new File(folder).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Gives the record its cloud id, user, OK state and revision first, then reopens the local map
	 * and stores it as a revision. If that reopening or storing fails, the error is only logged
	 * and the record keeps its updated fields.
	 */
	public void uploadSuccess(ResourceModel rModel, Long mapID, String user, Integer revision) 
	{
		rModel.setMapID(mapID, ResourceModel.Cloud.CLOUD);
		rModel.setUser(user);
		rModel.setState(ResourceModel.OK);
		rModel.setRevision(revision);
		try {
			MapFactory mf = new MapFactory();
			MapModel map = mf.openMap(rModel);
			SchemaManager sm = new SchemaManager();
			sm.storeRevision(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
