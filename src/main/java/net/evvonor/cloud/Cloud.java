/*
 * Keeps the cloud-sync settings and session: the mode, account and auth-attempt flag live in the
 * default shared preferences, and a session cookie lives in a private app file. Signing in runs
 * generateCookie, which posts credentials to a login service, pulls the auth token from the reply
 * and passes it to getCookieFromAuthKey to get the server's cookie; callers then store it with
 * saveCookie and read it back with getCookie. decodeXML turns a server listing into ResourceModel
 * entries keyed by ID, and keeps a FILE attribute only when it resolves inside App.filePath. Every
 * server URL goes through outside, so one property can redirect them all.
 */
package net.evvonor.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.App;
import net.evvonor.models.ResourceModel;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Cloud {	
	/**
	 * When true, getServletPath returns the local address, generateCookie skips all network work
	 * and returns null, and getCookie returns a fixed value without reading the file.
	 */
	private static boolean debug = false;
	
	public static boolean isDebug () {
		return debug;
	}
	
	public static String getServletPath () {
		// Only the non-debug address goes through outside; the debug one is returned unchanged.
		return (isDebug () ? "http://10.0.2.2:8888/" : outside ("http://mindmap-cloud.example/"));
	}
	
	/** The server-address setting: with the system property evvonor.server (e.g. http://127.0.0.1:PORT/) set, an outside URL keeps its path and goes to that server. */
	public static String outside (String url) {
		String server = System.getProperty ("evvonor.server");
		return (server == null ? url : url.replaceFirst ("^[a-z]+://[^/]+/", server));
	}
	
	/* Cloud Modes */
	public static final int CLOUD_DISABLED = 0;
	/**
	 * These values match the strings "0", "1" and "2" stored under cloudAuthMode, which
	 * getCloudMode maps back to the constants.
	 */
	public static final int CLOUD_INTEGRATED = 1;
	public static final int CLOUD_EXTRA = 2;
	
	public static int getCloudMode (Context ctx) {
		String authMode = PreferenceManager.getDefaultSharedPreferences (ctx).getString ("cloudAuthMode", "0");
		// Any other stored value, including the default "0", reads as CLOUD_DISABLED.
		return (authMode.equals ("1") ? CLOUD_INTEGRATED 
								   : (authMode.equals ("2") ? CLOUD_EXTRA 
			   	                                   : CLOUD_DISABLED));
	}
	
	public static String getAccount (Context ctx) {
		// An empty string means no account is selected, which is the same value
		// removeAccountReference writes.
		return PreferenceManager.getDefaultSharedPreferences (ctx).getString ("cloudAccount", "");
	}
	
	/**
	 * Turns cloud off by writing mode "0", clearing the auth-attempt flag and blanking the
	 * account; the cookie file is left alone, and delCookie removes it.
	 */
	public static void disable (Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
		SharedPreferences.Editor edit = prefs.edit ();
		edit.putString ("cloudAuthMode", "0");
		// commit writes synchronously, so a getCloudMode call right after sees the new mode.
		edit.commit ();
		setAuthAttempt (ctx, false);
		removeAccountReference (ctx);
	}
	
	public static void removeAccountReference (Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
		SharedPreferences.Editor edit = prefs.edit ();
		edit.putString ("cloudAccount", "");
		edit.commit ();
	}
	
	public class CloudMap {
	}
	
	/**
	 * Each child of the root that has an ID attribute becomes a CLOUD ResourceModel keyed by that
	 * ID, and a later duplicate ID replaces the earlier entry. The result is null for null input,
	 * for XML that fails to parse, or for any error while reading, such as a non-numeric ID or
	 * DATE.
	 */
	public HashMap<Long, ResourceModel> decodeXML (String sXML) {
		DocumentBuilderFactory docBuilderFactory = null;
	        DocumentBuilder docBuilder = null;
	        Document document = null;
	        InputStream is = null;
	        HashMap<Long, ResourceModel> cMaps;
	        
	        if (sXML == null) return null;
	        cMaps = new HashMap<Long, ResourceModel>();
	        
	        try {
	            docBuilderFactory = DocumentBuilderFactory.newInstance();
	            docBuilder = docBuilderFactory.newDocumentBuilder();
	            docBuilder.setEntityResolver(new EntityResolver() {
	                public InputSource resolveEntity(String publicId, String systemId) {
	                    // never load external entities or DTDs
	                    return new InputSource(new StringReader(""));
	                }
	            });
	            is = new ByteArrayInputStream(sXML.getBytes("UTF-8"));
	            try {
	                document = docBuilder.parse(is);
	            } catch (Exception e) {
	                e.printStackTrace ();
	                return null;
	            }
	            // Only direct children of the root element are read, and deeper nesting is
	            // ignored.
	            Node node = document.getDocumentElement().getFirstChild();
	            while (node != null) {
	                if (node.getNodeType() == Node.ELEMENT_NODE) {
	                    final String test = ((Element) node).getTagName();
	                    new StringBuilder(String.valueOf(test)).append(test);
	                }
	                // Text and comment nodes return null from getAttributes, so whitespace between
	                // elements is passed over.
	                NamedNodeMap attr = node.getAttributes();
	                if (attr != null) {
	                    Long ID;
	                    String name = null;
	                    String user = null;
	                    
	                    Node aName = attr.getNamedItem("NAME");
	                    Node aDate = attr.getNamedItem("DATE");
	                    Node aUser = attr.getNamedItem("USER");
	                    Node aID = attr.getNamedItem("ID");
	                    Node aFile = attr.getNamedItem("FILE");
	                    Node aRev = attr.getNamedItem("REVISION");
	                    if (aID != null) {
	                        // A non-numeric ID throws NumberFormatException into the outer catch,
	                        // which discards the whole map rather than just this entry.
	                        ID = new Long (aID.getNodeValue ());
	                        ResourceModel cMap = 
	                        	new net.evvonor.models.ResourceModel(ID, net.evvonor.models.ResourceModel.Cloud.CLOUD);
	                        if (aName != null) {
	                            name = aName.getNodeValue ();
	                            cMap.setName (name);
	                        }
	                        if (aDate != null) {
	                           cMap.setDate(new Long (aDate.getNodeValue ()));
	                        }
	                        if (aUser != null) {
	                            user = aUser.getNodeValue();
	                            cMap.setUser(user);
	                        }
	                        // Unlike ID and DATE, a bad REVISION is swallowed here and only leaves
	                        // the revision unset.
	                        if (aRev != null) {
	                        	String rev = aRev.getNodeValue();
	                        	try {
                                    cMap.setRevision (new Integer (rev));
	                        	} catch (NumberFormatException e) {
	                        	}
	                        }
	                        if (aFile != null) {
	                        	String file = aFile.getNodeValue ();
	                        	// FILE is appended directly to App.filePath, so a value like
	                        	// "../x" would point outside it; isInFilePath rejects such paths
	                        	// and the entry then has no file.
	                        	File mapFile = new File (net.evvonor.App.filePath + file);
	                        	if (isInFilePath (mapFile)) {
	                        		cMap.setFile (mapFile);
	                        	}
	                        }
	                        cMaps.put(ID, cMap);
	                    }
	                }
	                try {
	                    node = node.getNextSibling();
	                } catch (IndexOutOfBoundsException e) {
	                    node = null;
	                }
	            }
	        } catch (Exception e) {
	            cMaps = null;
	        }
	        return cMaps;
	    }

	/**
	 * Takes the parent of the canonical App.filePath plus "x" as the base directory, then checks
	 * that f's canonical path starts with that directory plus a separator. For base /data/maps,
	 * /data/maps/a.mm passes, while /data/mapsX/a.mm and /data/maps itself fail. Any IOException
	 * gives false.
	 */
	private static boolean isInFilePath (File f) {
		try {
			File base = new File (net.evvonor.App.filePath + "x").getCanonicalFile ().getParentFile ();
			if (base == null) return false;
			String basePath = base.getPath ();
			// The trailing separator stops a sibling directory that shares the prefix from
			// matching; a root base already ends in one.
			if (!basePath.endsWith (File.separator)) basePath += File.separator;
			return f.getCanonicalPath ().startsWith (basePath);
		} catch (IOException e) {
			return false;
		}
	}
    /**
     * Private app file that saveCookie writes and getCookie reads.
     */
    private static final String cookieFile = "cloud_cookie";

    /**
     * Set by setCookie; it is separate from the cookie file that getCookie reads.
     */
    public static String cookie;
    
    /**
     * Returns the first line of the cookie file, or null when the file is missing or unreadable;
     * saveCookie writes no newline, so that line is the whole stored cookie.
     */
    public static String getCookie (Context ctx) {
		if (debug) return "123";
        String cookie = null;
    	FileInputStream fis = null;
    	try {
    		fis = ctx.openFileInput (cookieFile);
            BufferedInputStream bis = new BufferedInputStream (fis);
            DataInputStream dis = new DataInputStream (bis);
            cookie = dis.readLine ();
        } catch (Exception e) {
        } finally {
        	try {
        		// Closing only fis is enough, since the buffered and data wrappers hold no other
        		// resource.
        		if (fis != null)
        			fis.close ();
        	} catch (Exception e) {}
        }
        return cookie;
    }
    
    /**
     * Returns a "name=value" cookie, or null in debug mode, when the reply carries no auth token,
     * or on any network error.
     */
    public static String generateCookie (String email, String pass) {
    	String sAuthKey = null;
    	String cookie   = null;
        HttpParams httpParams = new BasicHttpParams();
        // Both timeouts use App.HTTP_TIMEOUT, so a stalled server makes execute throw; the catch
        // below then leaves the cookie null.
        HttpConnectionParams.setConnectionTimeout (httpParams, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout         (httpParams, App.HTTP_TIMEOUT);
        
        DefaultHttpClient httpclient = new DefaultHttpClient (httpParams);
        
        List <NameValuePair> nvps = new ArrayList <NameValuePair> ();
        nvps.add (new BasicNameValuePair ("Email", email));
        nvps.add (new BasicNameValuePair ("Passwd", pass));
        nvps.add (new BasicNameValuePair ("service", "ah"));
        nvps.add (new BasicNameValuePair ("source", "thinking-space"));
        nvps.add (new BasicNameValuePair ("accountType", "GOOGLE"));
        
        HttpPost httpost = new HttpPost (outside ("https://www.google.com/accounts/ClientLogin"));
        
        try {
        	if (!isDebug ()) {
        		// authenticate user and receive auth-key
                httpost.setEntity (new UrlEncodedFormEntity (nvps, "UTF-8"));
                HttpResponse response = httpclient.execute (httpost);
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo (ostream); // copy response into stream
                String strResponse = ostream.toString ();
                // parse extra authentication key from response
                StringTokenizer st = new StringTokenizer (strResponse, "\n\r=");
                while (st.hasMoreTokens ()) {
                  if (st.nextToken ().equalsIgnoreCase("auth")) {
                	  sAuthKey = st.nextToken ();
                	  break;
                  }
                }

                // Returning here still runs the finally block, so the client is shut down.
                if (sAuthKey == null) return null;
                // create a cookie from that authentication key
                cookie = getCookieFromAuthKey (sAuthKey);
        	}
        } catch (Exception e) { e.printStackTrace (); }
        finally { httpclient.getConnectionManager ().shutdown (); }
        
        return cookie;
    }
    
    /**
     * Sends the token to the server's login path and builds the cookie from the first cookie the
     * client stored. It returns null for a blank token, when no cookie comes back (get(0) then
     * throws), or on any failure. The token is inserted into the URL without encoding.
     */
    public static String getCookieFromAuthKey (String sAuthKey) {
    	if (sAuthKey == null || sAuthKey.trim ().length () == 0) return null;
    	String cookie = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout (httpParams, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout         (httpParams, App.HTTP_TIMEOUT);
        
        DefaultHttpClient httpclient = new DefaultHttpClient (httpParams);
        
        try {
        	String newURL = outside ("http://mindmap-cloud.example/_ah/login?auth=" + sAuthKey);
            HttpGet httpget = new HttpGet (newURL);
            httpclient.execute (httpget);
            // Only the first stored cookie is used, so with several cookies the store's order
            // decides which one is kept.
            String cookieValue = ((Cookie) httpclient.getCookieStore ().getCookies ().get (0)).getValue ();
            String cookieName  = ((Cookie) httpclient.getCookieStore ().getCookies ().get (0)).getName ();
            cookie = cookieName + "=" + cookieValue;
        } catch (Exception e) { e.printStackTrace (); }
        finally { httpclient.getConnectionManager ().shutdown (); }
        return cookie;        	
    }
    
    /**
     * Null is ignored, so a failed sign-in keeps any earlier cookie; a write replaces the file's
     * contents and encodes with the platform default charset.
     */
    public static void saveCookie (Context ctx, String cookie) {
    	if (cookie == null) return;
    	try {
    		FileOutputStream fos = ctx.openFileOutput (cookieFile, Context.MODE_PRIVATE);
    		fos.write (cookie.getBytes ());
    		fos.close ();
    	} catch (Exception e) {e.printStackTrace ();}
    }
	
    /**
     * Removes the stored cookie so that getCookie returns null afterwards.
     */
    public static void delCookie (Context ctx) {
		try {
			ctx.deleteFile (cookieFile);
		} catch (Exception e) {e.printStackTrace ();}
    }
    
    public static void setCookie (String c) {
    	cookie = c;
    }

    /**
     * Stores the account that getAccount returns; the cloud mode is not changed.
     */
    public static void onSelectAccount(Context ctx, String account) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        SharedPreferences.Editor edit = prefs.edit ();
        edit.putString ("cloudAccount", account);
        edit.commit ();
	}
    
    /**
     * Stores the flag that getAuthAttempted reads; disable resets it to false.
     */
    public static void setAuthAttempt (Context ctx, boolean authAttempt) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        SharedPreferences.Editor edit = prefs.edit ();
        edit.putBoolean ("cloudAuthAttempted", authAttempt);
        edit.commit ();
    }

	public static boolean getAuthAttempted (Context ctx) {
		// Defaults to false when the flag was never written.
		return PreferenceManager.getDefaultSharedPreferences (ctx).getBoolean ("cloudAuthAttempted", false);
	}
}
