/*
 * Asks the cloud servlet for a share token for a map. getToken serializes a request element with
 * MAPID and LEVEL attributes. doPost sends it as the form field "xml" to the servlet's "Share/"
 * path with the stored session cookie and returns the reply body as text. getResponse then returns
 * the first token child of the reply's root element that carries a numeric MAPID, as a ShareModel.
 * I/O and parse failures are printed and end in null.
 */
package net.evvonor.cloud;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.App;
import net.evvonor.models.ShareModel;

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
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class Share {
	public ShareModel getToken( Long mapID, Integer level) {
		StringWriter writer = new StringWriter();
		try {
	    	XmlSerializer serializer = Xml.newSerializer();

			serializer.setOutput(writer);
		
		    serializer.startTag("", "request");
	        // mapID and level must be non-null; toString on null throws outside the IOException
	        // catch.
	        serializer.attribute("", "MAPID", mapID.toString());
	        serializer.attribute("", "LEVEL", level.toString());
		    serializer.endTag("", "request");
		    serializer.endDocument();
	    	
	    	String xml = writer.toString();
	    	String response = doPost( xml);
	    	return getResponse( response);
		} catch(IOException e) {
			e.printStackTrace();
		}
        return null;
	}
	
	
	private String doPost( String xml) {
		HttpParams httpParams = new BasicHttpParams();
		// The same value bounds both connecting and waiting for data, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
		
		DefaultHttpClient httpclient = new DefaultHttpClient( httpParams);	 
		// Cloud.getServletPath() must already end with a separator for "Share/" to form a valid
		// path.
		HttpPost httppost = new HttpPost( Cloud.getServletPath()+ "Share/");
	    // Sends the session cookie held by Cloud so the servlet can tie the request to the
	    // logged-in user.
	    httppost.setHeader( "cookie", Cloud.cookie);
	    
	    try {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("xml", xml));
	        // Form-encoded, so the server reads the XML from the request parameter named "xml".
	        httppost.setEntity(new UrlEncodedFormEntity( nameValuePairs));

	        HttpResponse response = httpclient.execute(httppost);
            BufferedReader in = new BufferedReader( new InputStreamReader( response.getEntity().getContent()));
            try {

            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            // Each line gets the platform separator appended, so line endings are normalized and
            // the text always ends with one.
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
                
	        return sb.toString();
            } finally {
                in.close();
            }
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
		return null;
	}
	

	public ShareModel getResponse(String xml) {
    	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        
    	docBuilderFactory.setNamespaceAware(true);
        
    	try {
			StringReader reader = new StringReader(xml);
	    	InputSource source = new InputSource( reader);

	    	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			// Only direct children of the root are scanned, starting with its first child, which
			// may be a text node.
			Node node = docBuilder.parse( source).getDocumentElement().getFirstChild();
			while( node != null)
			{
				NamedNodeMap attr = node.getAttributes();
				
		    	// The tag name is matched case-insensitively, but the MAPID and SECRET attribute
		    	// names are matched exactly.
		    	if(node.getNodeType() == Node.ELEMENT_NODE && ((Element)node).getTagName().toLowerCase().equals("token")){
		            Node aMapID = attr.getNamedItem( "MAPID");
		            Node aSecret = attr.getNamedItem( "SECRET");
		            if( aMapID != null) {
		            	try{
		            		// A non-numeric MAPID throws NumberFormatException, which skips this
		            		// token and moves to the next sibling.
		            		Long mapID = new Long( aMapID.getNodeValue());
		            		// A token without SECRET throws here; the inner catch does not handle
		            		// it, so the outer catch ends parsing with null.
		            		String secret = aSecret.getNodeValue();
		            		return new ShareModel( mapID, 0, secret);
		            	}catch(NumberFormatException e){			
		            	}
		            }
			    }
				
				try{
					// getNextSibling returns null after the last child, which ends the loop.
					node = node.getNextSibling();
				}catch (IndexOutOfBoundsException e){
					node = null;
				}
			}
	
		}catch(Exception e) {
			e.printStackTrace();
		}      
        return null;
	}
}
