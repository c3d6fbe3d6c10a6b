/*
 * Classifies URL strings first by scheme prefix into URI_TYPE, and then, for file and content
 * URLs, into FILE_TYPE. File URLs are typed through an extension-to-MIME lookup, and content URLs
 * through fixed authority and path prefixes. The other helpers pull an id, file name, path or
 * extension out of a URL, and move paths between relative and file-URI form. Many methods call
 * identify first. For those, a null URL or an unrecognized scheme gives null, UNKOWN or the input
 * unchanged rather than an error.
 */
package net.evvonor;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import net.evvonor.file.formats.Freemind;
import net.evvonor.models.ResourceModel;

public class UriHelper {

	private static final String TAG = "UriHelper";

	public static enum URI_TYPE {
		UNKOWN, FILE, CONTENT, WEB, EMAIL
	}

	public static enum FILE_TYPE {
		UNKOWN, GENERIC, IMAGE, AUDIO, NOTE, MINDMAP, NODE
	}

	public static URI_TYPE identify(String url) {
		if (url == null)
			return URI_TYPE.UNKOWN;
		if (url.toLowerCase().startsWith("file:")) {
			return URI_TYPE.FILE;
		} else if (url.toLowerCase().startsWith("content:")) {
			return URI_TYPE.CONTENT;
		} else if (url.toLowerCase().startsWith("mailto:")) {
			return URI_TYPE.EMAIL;
		} else if (url.toLowerCase().startsWith("http:")) {
			return URI_TYPE.WEB;
		} else if (url.toLowerCase().startsWith("https:")) {
			return URI_TYPE.WEB;
		}

		return URI_TYPE.UNKOWN;
	}

	/**
	 * Only file and content URLs get a data type. Web, mail and unknown URLs give UNKOWN.
	 */
	public static FILE_TYPE identifyUriDatatype(String url) {
		return identify(url) == URI_TYPE.FILE ? identifyFile(url)
				: identify(url) == URI_TYPE.CONTENT ? identifyContent(url)
						: FILE_TYPE.UNKOWN;
	}

	public static FILE_TYPE identifyFile(String url) {
		FILE_TYPE ret = FILE_TYPE.GENERIC;

		if (identify(url) != URI_TYPE.FILE) {
			return FILE_TYPE.UNKOWN;
		}

		String mime = getMimeType(url);

		if (mime != null) {
			if (mime.startsWith("image"))
				return FILE_TYPE.IMAGE;
			else if (mime.startsWith("audio"))
				return FILE_TYPE.AUDIO;
			else if (mime.contains("evvonor"))
				return FILE_TYPE.MINDMAP;
		}
		return ret;
	}

	public static FILE_TYPE identifyContent(String url) {
		FILE_TYPE ret = FILE_TYPE.GENERIC;

		if (identify(url) != URI_TYPE.CONTENT) {
			return FILE_TYPE.UNKOWN;
		}

		// Prefix matching here is case-sensitive, unlike identify. Note and node use different
		// authorities, "evvonor" and "net.evvonor".
		if (url.startsWith("content://media/external/audio")) {
			ret = FILE_TYPE.AUDIO;
		} else if (url.startsWith("content://media/external/image")) {
			ret = FILE_TYPE.IMAGE;
		} else if (url.startsWith("content://evvonor/note")) {
			ret = FILE_TYPE.NOTE;
		} else if (url.startsWith("content://net.evvonor/node")) {
			ret = FILE_TYPE.NODE;
		}

		return ret;
	}

	public static String getUrlId(String url) {
		String ret = url;

		switch (identify(url)) {
		case UNKOWN:
			break;
		case FILE:
			ret = getFilename(url);
			break;
		case CONTENT:
			Uri uri = Uri.parse(url);
			ret = uri.getLastPathSegment();
			break;
		case WEB:
			break;
		case EMAIL:
			int mailbit = url.indexOf(":");
			if (mailbit != -1 && url.length() > mailbit + 1) {
				mailbit = mailbit + 1;
				ret = url.substring(mailbit);
			}
			break;
		}
		return ret;
	}

	/**
	 * Three mind-map extensions get a fixed type. Others go to the platform MimeTypeMap, which can
	 * return null for an extension it does not know. Non-file URLs and URLs with no extension also
	 * give null.
	 */
	public static String getMimeType(String url) {
		String type = null;

		if (identify(url) == URI_TYPE.FILE) {
			String extension = getExtension(url);

			if (extension != null) {

				if (extension.equals("mm")
						|| extension.equals("xmmap")
						|| extension.equals("xmind")) {
					return "application/evvonor";
				} else {
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					return mime.getMimeTypeFromExtension(extension);
				}
			}
		}

		return type;
	}

	public static String getExtension(String url) {
		String extension;

		if (identify(url) == URI_TYPE.FILE || identify(url) == URI_TYPE.CONTENT) {
			int index = url.lastIndexOf('.');

			if ((index >= 0) && index > url.lastIndexOf('/') && index < url.length() - 1) {
				extension = url.substring(index + 1).toLowerCase();
				return extension;
			}
			return null;
		}

		return null;
	}

	public static String getFilename(String url) {
		String filename = null;
		if (identify(url) != URI_TYPE.FILE)
			return null;

		if (url.toLowerCase().contains("file://")) {
			filename = Uri.decode(url.substring("file://".length()));
		} else {
			throw new IllegalArgumentException("Need absolute file path..");
		}
		File f = new File(filename);

		return f.getName();
	}

	public static String getFilepath(String url) {
		String filepath = null;
		if (identify(url) != URI_TYPE.FILE)
			return null;

		filepath = Uri.decode(url.substring("file://".length()));

		File f = new File(filepath);

		return f.getPath();
	}

	public static String getNodeId(String fUrl) {
		String id = null;

		Uri uri = Uri.parse(fUrl);
		id = uri.getLastPathSegment();

		return id;
	}

	/**
	 * The input is returned as it stands when the resource, its file, or a non-blank file path is
	 * missing. Otherwise the URI is converted to Freemind form and made relative to the resource's
	 * file path. If that step throws, the result falls back to the Freemind-form path.
	 */
	public static String asRelativePath(String pathUri,
			ResourceModel resource) {
		String ret = pathUri;
		if (resource != null && resource.getFile()!= null){
			String rootPath = resource.getFile().getPath();

			if (rootPath != null && !rootPath.trim().equals("")) {
				String path = Freemind.uriToFreemind(pathUri);
				try {
					ret = ResourceUtils.getRelativePath(path, rootPath, File.separator);
				} catch (Exception e) {
					e.printStackTrace();
					ret = path;
				}
			}
		}

		return ret;
	}

	/**
	 * A URL with any recognized scheme, including http and mailto, passes through untouched.
	 */
	public static String androidizeUri(String rPath) {
		String path = rPath;

		// A relative path such as "docs/a.mm" becomes "file:docs/a.mm"; an absolute one such as
		// "/sdcard/a.mm" becomes "file:///sdcard/a.mm".
		if (identify(path) == URI_TYPE.UNKOWN) {
			path = (rPath.startsWith("/") ? "file://" : "file:") + rPath;
		}

		return path;
	}
}
