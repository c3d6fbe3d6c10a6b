package net.evvonor.cloud.mindmeister;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;


import net.evvonor.App;
import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.IMindMeisterAPI;
import net.evvonor.file.formats.XMLUtil;
import net.evvonor.models.ResourceModel;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to the MindMeister REST service: every call is a form POST of method, api_key, auth_token
 * and its own values, signed with api_sig. Answers are &lt;rsp stat="ok"&gt; or &lt;rsp
 * stat="fail"&gt;&lt;err code msg/&gt;&lt;/rsp&gt;; a map export answers with the FreeMind map itself.
 */
public class MindMeisterService implements IMindMeisterAPI
{
	private static final String API_KEY    = "e5a1c07d93f24b6a";
	private static final String SECRET     = "7f3b90c2d41e";
	private static final String REST_URL   = "http://www.mindmeister.example/services/rest/";
	private static final String AUTH_URL   = "http://www.mindmeister.example/services/auth/";
	/** The auth page sends the browser back here with ?frob=..., which ApplicationActivity receives. */
	private static final String CALLBACK   = "evvonor://mindmeister";
	
	/**
	 * md5 hex of the shared secret followed by every parameter, sorted by name, as name then value.
	 */
	private static String sign(List<NameValuePair> params)
	{
		ArrayList<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			public int compare(NameValuePair a, NameValuePair b)
			{
				return a.getName().compareTo(b.getName());
			}
		});
		
		StringBuilder sb = new StringBuilder(SECRET);
		for (NameValuePair pair : sorted)
			sb.append(pair.getName()).append(pair.getValue());
		
		return DigestUtils.md5Hex(sb.toString());
	}
	
	/**
	 * Sends one signed call; null on a network failure or a status other than 200.
	 */
	String call(String auth, Map<String, String> values)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : values.keySet())
			params.add(new BasicNameValuePair(key, values.get(key)));
		params.add(new BasicNameValuePair("api_key", API_KEY));
		if (auth != null)
			params.add(new BasicNameValuePair("auth_token", auth));
		params.add(new BasicNameValuePair("api_sig", sign(params)));
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(Cloud.outside(REST_URL));
		
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			response.getEntity().writeTo(ostream);
			
			if (response.getStatusLine().getStatusCode() == 200)
				return ostream.toString("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private static Map<String, String> values(String... nameValues)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			values.put(nameValues[i], nameValues[i + 1]);
		return values;
	}
	
	public String getMapList(String auth)
	{
		return call(auth, values("method", "mm.maps.getList"));
	}
	
	/**
	 * One model per &lt;map id title modified&gt; of a getList answer, kept in App.meisterPath under
	 * its title, dated (and download dated) by its modified time; null for a failed answer.
	 */
	public ArrayList<ResourceModel> getAvailableMaps(Document doc)
	{
		if (doc == null || !"ok".equals(doc.getDocumentElement().getAttribute("stat")))
			return null;
		
		ArrayList<ResourceModel> maps = new ArrayList<ResourceModel>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		NodeList list = doc.getElementsByTagName("map");
		
		try
		{
			for (int i = 0; i < list.getLength(); i++)
			{
				Element map = (Element) list.item(i);
				ResourceModel rModel = new ResourceModel();
				rModel.setMapID(Long.valueOf(map.getAttribute("id")), ResourceModel.Cloud.MINDMEISTER);
				rModel.setName(map.getAttribute("title"));
				rModel.setFile(new File(App.meisterPath + map.getAttribute("title").replace(File.separatorChar, '_') + ".mm"));
				long date = format.parse(map.getAttribute("modified")).getTime();
				rModel.setDate(date);
				rModel.setDownloadDate(date);
				maps.add(rModel);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return maps;
	}
	
	/**
	 * Null, not a throw, for null or unparsable text.
	 */
	public static Document string2XML(String text)
	{
		if (text == null) return null;
		try
		{
			return XMLUtil.createDocument(text);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Text of the first element called name under element, or null.
	 */
	public static String extractXMLValue(Element element, String name)
	{
		NodeList list = element.getElementsByTagName(name);
		return (list.getLength() == 0) ? null : list.item(0).getTextContent();
	}
	
	/**
	 * The frob of the auth callback (evvonor://mindmeister?frob=...); null for any other data.
	 */
	public String extractFrobFromCallback(String data)
	{
		if (data == null || !data.startsWith(CALLBACK)) return null;
		return Uri.parse(data).getQueryParameter("frob");
	}
	
	public boolean checkFrob(String frob)
	{
		return frob != null && frob.length() > 0;
	}
	
	public String getToken(String frob)
	{
		if (!checkFrob(frob)) return null;
		
		Document doc = string2XML(call(null, values("method", "mm.auth.getToken", "frob", frob)));
		return (doc == null) ? null : extractXMLValue(doc.getDocumentElement(), "token");
	}
	
	/**
	 * The map as FreeMind XML text; null when the answer is not a map.
	 */
	public String getMap(String auth, ResourceModel rModel)
	{
		String map = call(auth, values("method", "mm.maps.export", "map_id", rModel.getMapID().toString(), "format", "freemind"));
		Document doc = string2XML(map);
		
		return (doc != null && "map".equals(doc.getDocumentElement().getTagName())) ? map : null;
	}
	
	/**
	 * Imports the local .mm file; the service names the map after the file, so the next list joins
	 * it to this file. False when the file or the service's answer fails.
	 */
	public boolean putMap(String auth, ResourceModel rModel)
	{
		try
		{
			File file = rModel.getFile();
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < data.length)
				read += in.read(data, read, data.length - read);
			in.close();
			
			String name = file.getName();
			return call(auth, values("method", "mm.maps.import", "title", name.substring(0, name.length() - 3), "file", new String(data, "UTF-8"))) != null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The signed auth page; it sends the browser back to the callback with a frob.
	 */
	public String getAuthURL()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("api_key", API_KEY));
		params.add(new BasicNameValuePair("perms", "delete"));
		params.add(new BasicNameValuePair("callback", CALLBACK));
		
		return Cloud.outside(AUTH_URL) + "?api_key=" + API_KEY + "&perms=delete&callback=" + Uri.encode(CALLBACK) + "&api_sig=" + sign(params);
	}
}
