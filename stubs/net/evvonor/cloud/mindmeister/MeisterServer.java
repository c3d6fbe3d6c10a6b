/*
 * Serves an auth page and a REST endpoint on a free local port, keeping maps in memory as trees of
 * ideas. Query and form parameters are merged in key order and must match an md5 signature. The
 * auth page hands out a frob, which mm.auth.getToken exchanges for the token that map calls need.
 */
package net.evvonor.cloud.mindmeister;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN, not app code: a small working replacement of the MindMeister web service, run on
 * 127.0.0.1 (JDK HttpServer, free port) for the start and the tests. It serves the auth page
 * (/services/auth/, redirects to the callback with a frob) and the REST endpoint (/services/rest/):
 * mm.auth.getToken, mm.maps.getList / export (FreeMind XML) / import, mm.ideas.insert / change /
 * delete / move / toggleClosed and mm.connections.add / delete, each applied to the stored map's
 * tree of ideas. Every request must carry the app's api_key and a valid api_sig; map calls need a
 * token. Answers: &lt;rsp stat="ok"&gt;...&lt;/rsp&gt; or &lt;rsp stat="fail"&gt;&lt;err code msg/&gt;&lt;/rsp&gt;.
 * Point the app at it with the system property evvonor.server = start()'s answer.
 */
public class MeisterServer
{
	private static final String API_KEY = "e5f43e4d48686115";
	private static final String SECRET  = "7f3b90c2d41e";
	
	static class Idea
	{
		String id, title, note, style, x, y;
		boolean closed;
		Idea parent;
		List<Idea> kids = new ArrayList<Idea>();
		List<Idea> links = new ArrayList<Idea>();
	}
	
	static class MMap
	{
		long id, modified;
		String title;
		Idea root;
		Map<String, Idea> ideas = new HashMap<String, Idea>();
	}
	
	private final Map<Long, MMap> maps = new LinkedHashMap<Long, MMap>();
	private final Set<String> frobs = new HashSet<String>(), tokens = new HashSet<String>();
	private long nextId = 1;
	private HttpServer server;
	
	/** Starts on a free port of 127.0.0.1; returns the base URL, e.g. http://127.0.0.1:PORT/. */
	public String start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mount(server);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	/** Adds this service's two paths to a server that is shared with another stand-in. */
	public void mount(HttpServer server)
	{
		server.createContext("/services/auth/", e -> handle(e, true));
		server.createContext("/services/rest/", e -> handle(e, false));
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	/** A valid auth token, for tests that do not go through the auth page. */
	public synchronized String token()
	{
		String token = "token" + nextId++;
		tokens.add(token);
		return token;
	}
	
	/** Stores a map read from FreeMind XML; returns its id. */
	public synchronized long addMap(String title, String freemind) throws Exception
	{
		MMap map = new MMap();
		map.id = nextId++;
		map.title = title;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(freemind.getBytes("UTF-8"))).getDocumentElement();
		Map<String, Idea> byFmId = new HashMap<String, Idea>();
		Map<Idea, List<String>> links = new HashMap<Idea, List<String>>();
		for (Node n = root.getFirstChild(); n != null && map.root == null; n = n.getNextSibling())
			if ("node".equals(n.getNodeName())) map.root = read(map, (Element) n, null, byFmId, links);
		for (Idea from : links.keySet())
			for (String to : links.get(from))
				if (byFmId.containsKey(to)) from.links.add(byFmId.get(to));
		touch(map);
		maps.put(map.id, map);
		return map.id;
	}
	
	/** The map as FreeMind XML, as mm.maps.export gives it; null for an unknown id. */
	public synchronized String export(long mapId)
	{
		MMap map = maps.get(mapId);
		if (map == null) return null;
		StringBuilder sb = new StringBuilder("<map version=\"0.9.0\">\n");
		write(sb, map.root, 0);
		return sb.append("</map>\n").toString();
	}
	
	private Idea read(MMap map, Element e, Idea parent, Map<String, Idea> byFmId, Map<Idea, List<String>> links)
	{
		Idea idea = idea(map, parent, e.getAttribute("TEXT"));
		idea.closed = "true".equals(e.getAttribute("FOLDED"));
		byFmId.put(e.getAttribute("ID"), idea);
		links.put(idea, new ArrayList<String>());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if ("node".equals(n.getNodeName())) read(map, (Element) n, idea, byFmId, links);
			if ("arrowlink".equals(n.getNodeName())) links.get(idea).add(((Element) n).getAttribute("DESTINATION"));
			if ("richcontent".equals(n.getNodeName()) && "NOTE".equalsIgnoreCase(((Element) n).getAttribute("TYPE")))
				idea.note = n.getTextContent().trim();
		}
		return idea;
	}
	
	private Idea idea(MMap map, Idea parent, String title)
	{
		Idea idea = new Idea();
		idea.id = Long.toString(nextId++);
		idea.title = title;
		idea.parent = parent;
		if (parent != null) parent.kids.add(idea);
		map.ideas.put(idea.id, idea);
		return idea;
	}
	
	private void write(StringBuilder sb, Idea i, int depth)
	{
		sb.append("<node ID=\"Freemind_Link_").append(i.id).append("\" TEXT=\"").append(esc(i.title)).append('"');
		if (i.closed) sb.append(" FOLDED=\"true\"");
		if (i.x != null) sb.append(depth == 1 ? (i.x.startsWith("-") ? " POSITION=\"left\"" : " POSITION=\"right\"") : "")
				.append(" HGAP=\"").append(i.x).append("\" VSHIFT=\"").append(i.y).append('"');
		String[] style = (i.style == null) ? null : i.style.split(",");
		if (style != null) sb.append(" COLOR=\"#").append(style[0]).append('"');
		sb.append(">\n");
		if (style != null)
			sb.append("<font NAME=\"SansSerif\" SIZE=\"").append((int) Double.parseDouble(style[1]) / 8).append('"')
					.append("1".equals(style[2]) ? " BOLD=\"true\"" : "").append("1".equals(style[3]) ? " ITALIC=\"true\"" : "").append("/>\n");
		if (i.note != null) sb.append("<richcontent TYPE=\"NOTE\"><pre>").append(esc(i.note)).append("</pre></richcontent>\n");
		for (Idea to : i.links)
			sb.append("<arrowlink DESTINATION=\"Freemind_Link_").append(to.id).append("\" STARTARROW=\"None\" ENDARROW=\"Default\"/>\n");
		for (Idea kid : i.kids)
			write(sb, kid, depth + 1);
		sb.append("</node>\n");
	}
	
	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
	}
	
	private static String date(long ms)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(ms);
	}
	
	/** Each change moves the map's date on by at least a second (dates are sent in seconds). */
	private static void touch(MMap map)
	{
		map.modified = Math.max(System.currentTimeMillis() / 1000 * 1000, map.modified + 1000);
	}
	
	private static Map<String, String> params(String text) throws Exception
	{
		Map<String, String> params = new TreeMap<String, String>();
		if (text != null && text.length() > 0)
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}
	
	private void handle(HttpExchange e, boolean authPage) throws java.io.IOException
	{
		String answer;
		int code = 200;
		try
		{
			Map<String, String> p = params(e.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = e.getRequestBody();
			in.transferTo(body);
			p.putAll(params(body.toString("UTF-8")));
			
			StringBuilder signed = new StringBuilder(SECRET);
			for (String key : p.keySet())
				if (!key.equals("api_sig")) signed.append(key).append(p.get(key));
			if (!API_KEY.equals(p.get("api_key")) || !DigestUtils.md5Hex(signed.toString()).equals(p.get("api_sig")))
				answer = fail("96", "Invalid signature");
			else if (authPage)
			{
				// Redirects at once with a new frob and no sign-in, unlike MindMeister's auth
				// page, where the user logs in and grants access.
				String frob = frob();
				e.getResponseHeaders().add("Location", p.get("callback") + "?frob=" + frob);
				code = 302;
				answer = "";
			}
			else
				answer = call(p);
		}
		catch (Exception ex)
		{
			answer = fail("1", String.valueOf(ex));
		}
		byte[] bytes = answer.getBytes("UTF-8");
		e.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}
	
	private synchronized String frob()
	{
		String frob = "frob" + nextId++;
		frobs.add(frob);
		return frob;
	}
	
	private static String ok(String content)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\">" + content + "</rsp>";
	}
	
	private static String fail(String code, String msg)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + esc(msg) + "\"/></rsp>";
	}
	
	private synchronized String call(Map<String, String> p) throws Exception
	{
		String method = String.valueOf(p.get("method"));
		if (method.equals("mm.auth.getToken"))
		{
			if (!frobs.remove(p.get("frob"))) return fail("108", "Invalid frob");
			return ok("<auth><token>" + token() + "</token><perms>delete</perms></auth>");
		}
		if (!tokens.contains(p.get("auth_token"))) return fail("98", "Invalid auth token");
		if (method.equals("mm.maps.getList"))
		{
			StringBuilder sb = new StringBuilder("<maps>");
			// Lists every stored map for any valid token, unlike MindMeister, which lists only the
			// signed-in user's maps.
			for (MMap m : maps.values())
				sb.append("<map id=\"").append(m.id).append("\" title=\"").append(esc(m.title)).append("\" modified=\"").append(date(m.modified)).append("\"/>");
			return ok(sb.append("</maps>").toString());
		}
		if (method.equals("mm.maps.import"))
		{
			MMap m = maps.get(addMap(p.get("title"), p.get("file")));
			return ok("<map id=\"" + m.id + "\" title=\"" + esc(m.title) + "\" modified=\"" + date(m.modified) + "\"/>");
		}
		MMap map = (p.get("map_id") == null) ? null : maps.get(Long.valueOf(p.get("map_id")));
		if (map == null) return fail("20", "Map not found");
		if (method.equals("mm.maps.export")) return export(map.id);
		
		Idea idea = map.ideas.get(p.get(method.startsWith("mm.connections") ? "from_id" : "idea_id"));
		Idea other = map.ideas.get(p.get(method.startsWith("mm.connections") ? "to_id" : "parent_id"));
		if (method.equals("mm.ideas.insert"))
		{
			if (other == null) return fail("30", "Parent idea not found");
			idea = idea(map, other, p.getOrDefault("title", ""));
			idea.x = p.get("x_pos");
			idea.y = p.get("y_pos");
			touch(map);
			return ok("<idea><id>" + idea.id + "</id></idea>");
		}
		if (idea == null) return fail("30", "Idea not found");
		if (method.equals("mm.ideas.change"))
		{
			if (p.containsKey("title")) idea.title = p.get("title");
			if (p.containsKey("note")) idea.note = p.get("note");
			if (p.containsKey("style")) idea.style = p.get("style");
			if (p.containsKey("x_pos")) idea.x = p.get("x_pos");
			if (p.containsKey("y_pos")) idea.y = p.get("y_pos");
		}
		else if (method.equals("mm.ideas.delete") && idea.parent != null)
		{
			idea.parent.kids.remove(idea);
			map.ideas.remove(idea.id);
			for (Idea i : map.ideas.values())
				i.links.remove(idea);
		}
		else if (method.equals("mm.ideas.move") && other != null && idea.parent != null)
		{
			idea.parent.kids.remove(idea);
			idea.parent = other;
			other.kids.add(Math.min(Integer.parseInt(p.get("rank")), other.kids.size()), idea);
		}
		else if (method.equals("mm.ideas.toggleClosed"))
			idea.closed = p.containsKey("closed") ? "1".equals(p.get("closed")) : !idea.closed;
		else if (method.equals("mm.connections.add") && other != null)
			idea.links.add(other);
		else if (method.equals("mm.connections.delete") && other != null)
			idea.links.remove(other);
		else
			return fail("112", "Invalid call: " + method);
		touch(map);
		return ok("<idea><id>" + idea.id + "</id></idea>");
	}
}
