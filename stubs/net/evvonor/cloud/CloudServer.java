package net.evvonor.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN, not app code: a small working replacement of the app's own cloud server and of the
 * account sign-in it trusts, run on 127.0.0.1 (JDK HttpServer, free port) for the start and the
 * tests. POST accounts/ClientLogin (one configured account and password give SID/LSID/Auth lines),
 * GET _ah/login?auth= (a cookie for a token it issued), ListMaps, Sync (download / upload / remove),
 * Share/ (a token with a secret) and ad_keywords.xml (a plain keyword file). Each user's maps are
 * kept in memory with revisions. Point the app at it with the system property evvonor.server =
 * start()'s answer.
 */
public class CloudServer
{
	public static final String ACCOUNT  = "user@example.com";
	public static final String PASSWORD = "cloud-pass";
	
	private final Map<String, String> tokens = new HashMap<String, String>(), cookies = new HashMap<String, String>();
	private final Map<String, Map<Long, Element>> maps = new HashMap<String, Map<Long, Element>>();
	private final Document store = newDocument();
	private long nextId = 1;
	private HttpServer server;
	
	/** Starts on a free port of 127.0.0.1; returns the base URL, e.g. http://127.0.0.1:PORT/. */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mount(server);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	/** Adds this server's paths to a server that is shared with another stand-in. */
	public void mount(HttpServer server)
	{
		for (String path : new String[] { "/accounts/ClientLogin", "/_ah/login", "/ListMaps", "/Sync", "/Share/", "/ad_keywords.xml" })
			server.createContext(path, this::handle);
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	/** An auth token for ACCOUNT that _ah/login accepts (e.g. for the account manager of a test). */
	public synchronized String token()
	{
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, ACCOUNT);
		return token;
	}
	
	/** A session cookie "name=value" of ACCOUNT. */
	public synchronized String cookie()
	{
		return cookie(ACCOUNT);
	}
	
	private String cookie(String user)
	{
		String cookie = "ACSID=" + UUID.randomUUID().toString().replace("-", "");
		cookies.put(cookie, user);
		return cookie;
	}
	
	/** Stores a FreeMind map (its &lt;map&gt; XML) for ACCOUNT under the given file name; returns its id. */
	public synchronized long addMap(String file, String freemind) throws Exception
	{
		return put(ACCOUNT, parse(freemind), file, file, "" + System.currentTimeMillis(), null);
	}
	
	/** How many maps ACCOUNT has stored. */
	public synchronized int count()
	{
		return userMaps(ACCOUNT).size();
	}
	
	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		Map<String, String> form = form(ex.getRequestBody());
		String user = cookies.get(ex.getRequestHeaders().getFirst("cookie"));
		int status = 200;
		String body = "";
		try {
			if (path.equals("/accounts/ClientLogin")) {
				if (ACCOUNT.equals(form.get("Email")) && PASSWORD.equals(form.get("Passwd")))
					body = "SID=sid\nLSID=lsid\nAuth=" + token() + "\n";
				else {
					status = 403;
					body = "Error=BadAuthentication\n";
				}
			} else if (path.equals("/_ah/login")) {
				String login = query == null ? null : tokens.get(query.replaceFirst("^(.*&)?auth=([^&]*).*$", "$2"));
				if (login == null)
					status = 403;
				else
					ex.getResponseHeaders().add("Set-Cookie", cookie(login) + "; Path=/");
			} else if (path.equals("/ad_keywords.xml")) {
				body = "<?xml version=\"1.0\" ?>\n<adkeywords refresh=\"86400\" targetFrequency=\"60\">\n"
						+ "  <channel id=\"MindMaps\">\n    <keyword value=\"mind map\" />\n    <keyword value=\"brainstorming\" />\n  </channel>\n</adkeywords>\n";
			} else if (user == null) {
				status = 403;
			} else if (path.equals("/ListMaps")) {
				Document doc = newDocument();
				Element root = (Element) doc.appendChild(doc.createElement("maps"));
				for (Element map : userMaps(user).values()) {
					Element item = (Element) root.appendChild(doc.createElement("map"));
					item.setAttribute("ID", map.getAttribute("MAPID"));
					for (String a : new String[] { "NAME", "DATE", "USER", "REVISION", "FILE" })
						item.setAttribute(a, map.getAttribute(a));
				}
				body = write(doc);
			} else if (path.equals("/Sync")) {
				body = write(sync(user, parse(form.get("xml"))));
			} else if (path.equals("/Share/")) {
				Element request = parse(form.get("xml"));
				Document doc = newDocument();
				Element token = (Element) doc.appendChild(doc.createElement("share")).appendChild(doc.createElement("token"));
				token.setAttribute("MAPID", request.getAttribute("MAPID"));
				token.setAttribute("SECRET", UUID.randomUUID().toString().replace("-", ""));
				body = write(doc);
			} else
				status = 404;
		} catch (Exception e) {
			e.printStackTrace();
			status = 400;
		}
		byte[] out = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
	
	/** Answers a &lt;sync&gt; request: downloads not older than the client's revision, stored uploads, removals. */
	private Document sync(String user, Element request) throws Exception
	{
		Document doc = newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("sync"));
		Map<Long, Element> mine = userMaps(user);
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			if (e.getTagName().equals("download")) {
				Element map = mine.get(Long.valueOf(e.getAttribute("MAPID")));
				if (map != null && !(number(e.getAttribute("REVISION")) > number(map.getAttribute("REVISION"))))
					root.appendChild(doc.importNode(map, true));
			} else if (e.getTagName().equals("upload")) {
				Element map = null;
				for (Node c = e.getFirstChild(); c != null && map == null; c = c.getNextSibling())
					if (c instanceof Element) map = (Element) c;
				long mapId = number(attr(e, map, "MAPID"));
				Long id = mine.containsKey(mapId) ? mapId : null;
				Element stored = mine.get(put(user, map, attr(e, map, "NAME"), attr(e, map, "FILE"), attr(e, map, "DATE"), id));
				Element reply = (Element) root.appendChild(doc.createElement("upload"));
				for (String a : new String[] { "NAME", "MAPID", "USER", "REVISION", "FILE" })
					reply.setAttribute(a, stored.getAttribute(a));
			} else if (e.getTagName().equals("remove")) {
				mine.remove(Long.valueOf(e.getAttribute("MAPID")));
				((Element) root.appendChild(doc.createElement("remove"))).setAttribute("MAPID", e.getAttribute("MAPID"));
			}
		}
		return doc;
	}
	
	/** Stores a map under a new id (id null) or as the next revision of an existing one. */
	private long put(String user, Element map, String name, String file, String date, Long id)
	{
		Map<Long, Element> mine = userMaps(user);
		int revision = id == null ? 1 : (int) number(mine.get(id).getAttribute("REVISION")) + 1;
		if (id == null) id = nextId++;
		Element stored = (Element) store.importNode(map, true);
		stored.setAttribute("NAME", name);
		stored.setAttribute("REVISION", "" + revision);
		stored.setAttribute("MAPID", "" + id);
		stored.setAttribute("DATE", date);
		stored.setAttribute("FILE", file);
		stored.setAttribute("USER", user);
		mine.put(id, stored);
		return id;
	}
	
	private Map<Long, Element> userMaps(String user)
	{
		if (!maps.containsKey(user)) maps.put(user, new LinkedHashMap<Long, Element>());
		return maps.get(user);
	}
	
	private static String attr(Element upload, Element map, String name)
	{
		return upload.hasAttribute(name) || map == null ? upload.getAttribute(name) : map.getAttribute(name);
	}
	
	private static long number(String s)
	{
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private static Map<String, String> form(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int len; (len = in.read(buf)) > 0; ) bytes.write(buf, 0, len);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
	
	private static Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}
	
	private static Document newDocument()
	{
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String write(Document doc) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString("UTF-8");
	}
}
