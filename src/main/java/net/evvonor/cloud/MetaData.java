package net.evvonor.cloud;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.App;
import net.evvonor.activities.TagHelper;
import net.evvonor.file.MapFactory;
import net.evvonor.file.formats.MindJetReader;
import net.evvonor.file.formats.XMindReader;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class MetaData {
	private static String path = App.filePath+"metadata.xml";
	
	/**
	 * This should be called if App.filePath is changed
	 */
	public static void updatePath() {
		path = App.filePath+"metadata.xml";
	}

	public static boolean metaFileExists() {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Read the metadata file and create a ResourceModel for each file in the list
	 */
	public static synchronized ArrayList<ResourceModel> read() {
		File file = new File(path);
		ArrayList<ResourceModel> result = new ArrayList<ResourceModel>();
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();

		FileInputStream fiStream = null;
		try {
			fiStream = new FileInputStream(file);
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			Node node = docBuilder.parse(fiStream).getDocumentElement()
					.getFirstChild();
			while (node != null) {
				NamedNodeMap attr = node.getAttributes();
				if (attr != null) {
					Node aName = attr.getNamedItem("NAME");
					Node aRev = attr.getNamedItem("REVISION");
					Node aFile = attr.getNamedItem("FILE");
					Node aUser = attr.getNamedItem("USER");
					Node aDate = attr.getNamedItem("DATE");
					Node aMapID = attr.getNamedItem("MAPID");
					Node aCloud = attr.getNamedItem("CLOUD");
					Node aState = attr.getNamedItem("STATE");
					ResourceModel rModel = new ResourceModel();

					if (aMapID != null) {
						Long mapID = null;
						try {
							mapID = new Long(aMapID.getNodeValue());
						} catch (NumberFormatException e) {

						}
						// A MAPID that fails to parse leaves mapID null; with no CLOUD attribute
						// no map ID is set.
						if ((mapID != null) && (aCloud == null)) {
							// default to CLOUD if no other source is specified
							rModel.setMapID(mapID, ResourceModel.Cloud.CLOUD);
						}
						else if (aCloud != null) {
							// CLOUD is matched case-insensitively; any value other than CLOUD or
							// MINDMEISTER leaves the map ID unset.
							String cloudType = aCloud.getNodeValue().toUpperCase();
							if (cloudType.equals("CLOUD")) {
								rModel.setMapID(mapID, ResourceModel.Cloud.CLOUD);
							}
							else if (cloudType.equals("MINDMEISTER")) {
								rModel.setMapID(mapID, ResourceModel.Cloud.MINDMEISTER);		
							}
						}
					}
					
					if (aState != null) {
						int state = new Integer(aState.getNodeValue()).intValue();
						// Only state 10 is carried over from the file; every other stored state is
						// recomputed below from the file and map ID.
						if (state == 10) {
							rModel.setState(ResourceModel.CRASH);
						}
					}
					if (aDate != null) {
						rModel.setDate(new Long(aDate.getNodeValue()));
					}
					if (aFile != null) {
						String fileName = aFile.getNodeValue();
						// locate map files in appropriate repository depending on 
						// where map was retrieved from; a map imported into MindMeister stays in App.filePath
						if (rModel.getCloudType() == ResourceModel.Cloud.MINDMEISTER && new File(App.meisterPath + fileName).isFile()) {
							rModel.setFile(new File(App.meisterPath + fileName));
						}
						else {
							rModel.setFile(new File(App.filePath + fileName));
						}
					}
					if (aUser != null) {
						rModel.setUser(aUser.getNodeValue());
					}
					if (aRev != null) {
						try {
							rModel.setRevision(new Integer(aRev.getNodeValue()));
						} catch (NumberFormatException e) {
						}
					}
					if (aName != null) {
						rModel.setName(aName.getNodeValue().trim());
					}
					// check if a valid map file exists
					File mFile = rModel.getFile();
					// Records whose map file has vanished are dropped here, so the list returned
					// holds only maps present on disk.
					if ((mFile != null) && (mFile.exists() && (mFile.isFile()))) {
						if (rModel.getMapID() != null) {
							// A record with a map ID is set to state 4 even if it was stored with
							// state 10.
							rModel.setState(ResourceModel.CHECKING);
						}
						else {
							rModel.setTentativeOk();
						}
						result.add(rModel);
					}
				}
				// Any exception while walking the nodes ends the loop; read then returns whatever
				// records were collected so far.
				try {
					node = node.getNextSibling();
				}
				catch (IndexOutOfBoundsException ioobe) {
					node = null;
				}
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fiStream != null) {
				try {
					fiStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * returns a list of map files that presently exist in
	 * the repository.
	 */
	public static synchronized ArrayList<ResourceModel> scanMaps(String path) {
		ArrayList<ResourceModel> result = new ArrayList<ResourceModel>();
		ArrayList<File> files = listMaps(path);
		for (File file: files) {
			ResourceModel rModel = new ResourceModel();
			rModel.setFile(file);
			// The file's modification time becomes the record date, which verify later compares
			// against lastModified.
			rModel.setDate(file.lastModified());
			rModel.setName(file.getName().trim());
			// State 6 marks the record so that update reads its name from the map file.
			rModel.setState(ResourceModel.DIRTY);
			result.add(rModel);
		}
		return result;
	}

	private static synchronized ArrayList<File> listMaps(String dirPath) {
		ArrayList<File> files = new ArrayList<File>();
		File folder = new File(dirPath);
		// listFiles returns null when the directory is missing or unreadable; an empty list is
		// then returned.
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) return files;
		for (int i = 0; i < listOfFiles.length; i++) {
			try {
				if (listOfFiles[i].isFile()) {
					File file = listOfFiles[i];
					// Only recognised map formats are kept; a file that fails identification is
					// logged and skipped.
					switch (ResourceModel.identifyFile(file)) {
					case FREEMIND:
					case MINDJET_XML:
					case MINDJET_ZIP:
					case XMIND_ZIP:
						files.add(file);
						break;
					default:
						// file not recognised as map file
								
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return files;

	}

	/**
	 * Save the map metadata to the filesystem
	 * @param rModels
	 */
	public static synchronized void save(ArrayList<ResourceModel> rModels, String untagged) {
		if (rModels == null) return;
		File file = new File(path);
		// The whole document is built in memory first, so the metadata file is opened and
		// overwritten only after every record has been serialised.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			try {
				serializer.setOutput(writer);
				serializer.startTag("", "cloud");
				Iterator<ResourceModel> iterator = rModels.iterator();
				while (true) {
					if (!iterator.hasNext()) {
						break;
					}
					ResourceModel rModel = iterator.next();
					// a failing record is skipped, the remaining ones are still saved
					try {
						// Only save map records that have a valid file specified
						if ((rModel.getFile() != null) && (rModel.getName() != null)) {
							serializer.text("\n");
							serializer.startTag("", "map");
							serializer.attribute("", "NAME", rModel.getName());
							if (rModel.getUser() != null) {
								serializer.attribute("", "USER", rModel.getUser());
							}
							serializer.attribute("", "DATE", Long.toString(rModel
									.getDate()));
							if (rModel.getFile() != null) {
								serializer.attribute("", "FILE", rModel.getFile()
										.getName());
							}
							if (rModel.getRevision() != null) {
								serializer.attribute("", "REVISION", rModel
										.getRevision().toString());
							}
							if (rModel.getMapID() != null) {
								serializer.attribute("", "MAPID", rModel.getMapID()
										.toString());
							}
							// STATE is always written, and read only restores the value 10 from
							// it.
							serializer.attribute("", "STATE",
									new Integer(rModel.getState()).toString());
							
							// NONE is written when the cloud type is neither CLOUD nor
							// MINDMEISTER; read ignores that value.
							String cloudType = "NONE";
							switch (rModel.getCloudType()) {
							case CLOUD:
								cloudType = "CLOUD";
								break;
							case MINDMEISTER:
								cloudType = "MINDMEISTER";
								break;
							}
							serializer.attribute("", "CLOUD", cloudType);
							serializer.endTag("", "map");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				serializer.text("\n");
				serializer.endTag("", "cloud");
				serializer.endDocument();
				Writer out;
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), "UTF8"), 8192);
				out.write(writer.toString());
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// Tags are saved even when writing the metadata file fails.
			TagHelper.saveTags(rModels, untagged);
		}
	}

	/**
	 * Check if an up to date copy of the requested resource exists on the
	 * filesystem
	 * 
	 * @param rModels
	 */
	public static synchronized void verify(ArrayList<ResourceModel> rModels) {
		for (ResourceModel rModel : rModels) {
			File file = rModel.getFile();
			if ((file != null)) {
				if ((!file.exists() || !file.isFile())) {
					// file does not exist
					rModel.setState(ResourceModel.MISSING);
				} else {
					// if date of file has changed then invalidate any previous
					// description
					File newFile = new File(file.getPath());
					long lastMod = newFile.lastModified();
					if (lastMod != rModel.getDate()) {
						// State 10 survives a date change, so a file that failed to open once is
						// not rescanned just because it was touched.
						if (rModel.getState() != ResourceModel.CRASH) {
							rModel.setState(ResourceModel.DIRTY);
						}
						// The stored date follows the file, so the next verify sees no change
						// unless the file is modified again.
						rModel.setDate(lastMod);
					}
				}
			} else {
				// file has not been set, so mark resource as missing
				rModel.setState(ResourceModel.MISSING);
			}
		}
	}

	/**
	 * Retrieve the map name/description from a local map file
	 * 
	 * @param rModels
	 */
	public static synchronized void update(ArrayList<ResourceModel> rModels) {
		if (rModels == null)
			return;
		MapFactory mf = new MapFactory();
		for (ResourceModel rModel : rModels) {
			// Only records in state 6 are opened; MINDJET_ZIP and unknown types leave map null and
			// so end up in state 10.
			if (rModel.getState() == ResourceModel.DIRTY) {
				MapModel map = null;
				switch (rModel.getFileType()) {
				case FREEMIND:
					try {
						map = mf.getHeader(rModel);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						map = null;
					} catch (Exception e) {
						e.printStackTrace();
						map = null;
					}
					break;
				case MINDJET_XML:
					MindJetReader mj_reader = new MindJetReader();
					try {
						map = mj_reader.openMap(rModel, true);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						map = null;
					} catch (Exception e) {
						e.printStackTrace();
						map = null;
					}
					break;
				case XMIND_ZIP:
					XMindReader xm_reader = new XMindReader();
					try {
						map = xm_reader.openMap(rModel, true);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						map = null;
					} catch (Exception e) {
						e.printStackTrace();
						map = null;
					}
					break;
				}
				if (map != null) {
					rModel.setDate(map.resource.getDate());
					if (map.floatingNodes.size() == 0)
						continue;
					// The first floating node's text becomes the name; empty text falls back to
					// the file name.
					String mText = new String(map.floatingNodes.get(0).getText());
					if (mText.length() == 0) {
						if (rModel.getFile() != null)
							mText = new String(rModel.getFile().getName());
					}
					rModel.setName(mText);
				} else {
					// State 10 records that the map file could not be read.
					rModel.setState(ResourceModel.CRASH);
				}
			}
		}
	}

	/**
	 * This function joins two sets of map resources, both sets are assumed to
	 * contain the same maps but to different states, i.e. one set contains local
	 * maps only whereas the other set is the list as obtained from a server.
	 * The operation replaces changed map data in set 1 with information from set
	 * 2, and appends new resources from set 2 to set 1.
	 * @param models1
	 * @param models2 map resources fetched from server
	 * @return the joined list
	 */
	public static synchronized ArrayList<ResourceModel> join(ArrayList<ResourceModel> models1, ArrayList<ResourceModel> models2, boolean doUploads) {
		HashMap<String, ResourceModel> hash1 = new HashMap<String, ResourceModel>();
		HashMap<String, ResourceModel> hash2 = new HashMap<String, ResourceModel>();
		ArrayList<ResourceModel> result = new ArrayList<ResourceModel>();
		
		if (models1 == null && models2 == null) return result;
		if (models1 == null) {
			return new ArrayList<ResourceModel>(models2);
		}
		if (models2 == null) {
			return new ArrayList<ResourceModel>(models1);
		}

		for (ResourceModel model: models1) {
			// Missing local records are dropped, so a server record with the same file name is
			// treated as new.
			if (model.getState() == ResourceModel.MISSING) continue; // skip resources marked as missing
			File file = model.getFile();
			if (file != null) {
				// Records are keyed by file name only; a later duplicate name replaces the earlier
				// one, and one without a file is dropped.
				hash1.put(file.getName(), model);
			}
		}
		for (ResourceModel model: models2) {
			File file = model.getFile();
			if (file != null) {
				hash2.put(file.getName(), model);
			}
		}
		
		for (ResourceModel model1: hash1.values()) {
			result.add(model1);
		}
		
		for (String path: hash2.keySet()) {
			ResourceModel guest = hash2.get(path);
			if (!hash1.containsKey(path)) { // file in set 2 that does not exist in set 1
				result.add(guest);
				// A server map with a map ID and no local copy is marked for download; one without
				// a map ID is added unchanged.
				if (guest.getMapID() != null) {
					guest.setState(ResourceModel.DOWNLOAD); // mark file for download
				}
			}
			else if (guest.getMapID() != null) {
				/*
				 * Test each file for changes
				 */
				ResourceModel orig = hash1.get(path);
				orig.setRevision(guest.getRevision());
				orig.setUser(guest.getUser());
				// A local map ID is kept when present; the server's ID is used only when none is
				// set locally.
				if (orig.getMapID() == null) {
					orig.setMapID(guest.getMapID(), guest.getCloudType());
				}

				if (!doUploads) {
					// we don't want to upload maps, so mark flag to prevent this; a map whose replay was
					// already refused (5) keeps that status
					if (orig.getState() != ResourceModel.UPLOAD && orig.getState() != ResourceModel.ERROR) {
						orig.setTentativeOk();
						// Dates are compared as raw numbers, so a newer server copy always wins
						// over the local one.
						if (orig.getDate() < guest.getDate()) {
							orig.setState(ResourceModel.DOWNLOAD);
							orig.setDownloadDate(guest.getDate());
						}
					}
				}
				else {
					/*
					 *  server version is newer
					 */
					if (orig.getDate() < guest.getDate()) {
						orig.setState(ResourceModel.DOWNLOAD);
						orig.setDownloadDate(guest.getDate());
					}
					/*
					 *  if local version is newer and uploads are 
					 *  enabled mark for upload
					 */
					if ((orig.getDate() > guest.getDate()) && doUploads) {
						orig.setState(ResourceModel.UPLOAD);
					}
					/*
					 * If the two versions are equal in date, mark local
					 * version as having been checked
					 */
					if (orig.getDate() == guest.getDate()) {
						orig.setTentativeOk();
					}	
				}
			}
		}
		
		return result;
	}
	
	public static Long getDate(ResourceModel rModel) {
		File file = rModel.getFile();
		return file.lastModified();
	}

	public static synchronized void sort(ArrayList<ResourceModel> rModels) {
		ResourceModel[] sorted = rModels.toArray(new ResourceModel[0]);
		Arrays.sort(sorted, new Comparator<ResourceModel>() {
			@Override
			public int compare(ResourceModel o1, ResourceModel o2) {
				int result = 1;
				// A record without a name, such as the new-map row, sorts before every named record.
				if (o1.getName() == null)
					return (o2.getName() == null) ? 0 : -result;
				if (o2.getName() == null)
					return result;
				// Newest date comes first.
				if (o1.getDate() > o2.getDate())
					return -1;
				else if (o1.getDate() < o2.getDate())
					return 1;
				else
					return 0;
			}
		});
		rModels.clear();
		rModels.addAll(Arrays.asList(sorted));
	}

	public static void clear() {
		ArrayList<ResourceModel> empty = new ArrayList<ResourceModel>();
		// One empty record, which save skips because it has no file, gives a metadata file with no
		// map entries.
		empty.add(new ResourceModel());
		save(empty, "");
	}

	public static String getFilePath() {
		return path;
	}

	/**
	 * Retrieve a resource corresponding to a specified file
	 * @param file
	 * @param maps
	 * @return the corresponding resource or null if not found
	 */
	public static ResourceModel findFile(File file,
			ArrayList<ResourceModel> maps) {
		if (maps == null)
			return null;
		for (ResourceModel rModel : maps) {
			File rFile = rModel.getFile();
			if (rFile == null) continue;
			// File.equals compares paths, so the same file given by a different path does not
			// match.
			if (rFile.equals(file)) {
				return rModel;
			}
		}
		return null;
	}
}
