package net.evvonor.activities;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Xml;
import android.widget.Button;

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
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.App;
import net.evvonor.license.R;
import net.evvonor.models.ResourceModel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class TagHelper {

	/**
	 * Fixed when the class loads; updatePath must be called after App.filePath changes or reads
	 * and writes go to the old location.
	 */
	private static String path = App.filePath + "tags.xml";
	public static void updatePath(){
		path = App.filePath + "tags.xml";
	}

	public static Button createButton(Context context, String label){
		Button b = new Button(context);
		b.setText(label);
		b.setTextColor(Color.WHITE);
		// 0xFFFFFF has a zero alpha byte, so this background is fully transparent white.
		b.setBackgroundColor(0xFFFFFF);
		return b;
	}

	/**
	 * Provide a set of unique tags from the list of maps.
	 * If load has not been called yet, then maps might not have tags,
	 * but this can handle that gracefully.
	 * 
	 * 
	 * @param masterMaps
	 * @param includePseudoTags
	 * @param c
	 * @return
	 */
	public static SortedSet<String> extractTags(List<ResourceModel> masterMaps, boolean includePseudoTags, Context c){
		// Returns null for a null list and an empty set when nothing qualifies, so callers must
		// handle both.
		if(masterMaps != null){
			String untagged = (c).getString(R.string.title_tags_untagged);
			SortedSet<String> tags = new TreeSet<String>(TagHelper.getComparator(untagged));
			for(ResourceModel rm : masterMaps){
				// Tags of maps whose file no longer exists are left out.
				for(String s : rm.tags){
					//skip pseudo tags unless includePseudoTags is set.
					if(s != null 
							&& s.trim().length() != 0 
							&& rm.getFile().exists()
							&& (includePseudoTags || !s.equals(untagged))){
						tags.add(s);
					}
				}
			}
			
			//if there is ONLY the untagged group in the list, then display nothing.
			if(tags.size() == 1 && tags.contains(untagged)){
				tags.clear();
			}
			return tags;
		}
		return null;
	}

	/**
	 * Provide a tag comparator that always puts the special 'untagged' tag at the end of the list.
	 * @param untagged untagged placeholder string
	 * @return reference to comparator, sorting the way we want.
	 */
	private static Comparator<String> getComparator(final String untagged) {
		return new Comparator<String>(){
			@Override
			public int compare(String object1, String object2) {
				// Two equal tags other than untagged fall through to compareTo and also give 0, so
				// the TreeSet drops duplicates.
				if(object1.equals(object2) && object1.equals(untagged)){
					return 0;
				}
				// For example, untagged "Untagged" sorts after "Zoo" even though "U" comes before
				// "Z".
				if(object1.equals(untagged)){ //Always send untagged to the end of list
					return 1;
				}
				if(object2.equals(untagged)){
					return -1;
				}
				//Sort by regular string comparison.
				return object1.compareTo(object2);
			}
		};
	}

	public static List<ResourceModel> filterMaps(List<ResourceModel> masterMaps, String tag) {
		List<ResourceModel> filteredMaps = new ArrayList<ResourceModel>();
		for(ResourceModel m : masterMaps){
			// Exact, case-sensitive match on the tag string.
			if(m.tags.contains(tag)){
				filteredMaps.add(m);
			}
		}
		return filteredMaps;
	}

	public static void setDefault(Button mLastButton) {
		mLastButton.setBackgroundDrawable(null);

	}

	public static void setActive(Button mLastButton) {
		mLastButton.setBackgroundResource(R.drawable.gradient_orange_button);
	}

	public static void deleteTag(List<ResourceModel> masterMaps, String selectedTag) {
		for(ResourceModel rm : masterMaps){
			if(rm.tags.contains(selectedTag)){
				// Removes one occurrence only; a map holding the tag twice keeps one copy.
				rm.tags.remove(selectedTag);
			}
		}
	}

	public static void renameTag(ArrayList<ResourceModel> masterMaps, String currentTag,
			String newTag) {
		for(ResourceModel rm : masterMaps){
			// The new tag is added at the end, so tag order changes; a map that already has
			// newTag keeps a single copy of it.
			if(rm.tags.contains(currentTag)){
				rm.tags.remove(currentTag);
				if(!rm.tags.contains(newTag)){
					rm.tags.add(newTag);
				}
			}
		}
	}

	/**
	 * Read tags from tags.xml under App.filePath and apply them to the rModels list.
	 * 
	 * Existing tags of a matching map are replaced, forcing duplicates out.
	 * 
	 * 
	 * @param rModels
	 * @param untagged
	 */
	public static void readTags(ArrayList<ResourceModel> rModels, String untagged){

		FileInputStream fis = null;
		Document doc;
		Node root;
		Node node;

		File file = new File(path);
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;

		NamedNodeMap curNodeProperties;
		String aFilePath;
		String aTags;

		Node aPath;
		Node aTag;

		if(file.exists()){
			try {
				fis = new FileInputStream(file);
				docBuilder = builderFactory.newDocumentBuilder();
				doc = docBuilder.parse(fis);
				root = doc.getDocumentElement();
				node = root.getFirstChild();
				// Only elements carrying both PATH and TAGS apply; text nodes have no attributes
				// and are passed over.
				while(node != null){
					curNodeProperties = node.getAttributes();
					if(curNodeProperties != null){
						aPath = curNodeProperties.getNamedItem("PATH");
						aTag = curNodeProperties.getNamedItem("TAGS");
						if(aPath != null && aTag != null){
							aFilePath = aPath.getNodeValue();
							aTags = aTag.getNodeValue();
							setTag(rModels, aFilePath, aTags);
						}						
					}

					//getNextSibling may throw an IndexOutOfBounds at the end
					//of the list instead of returning null; treat that as the end.
					try{
						node = node.getNextSibling();
					}
					catch(IndexOutOfBoundsException ioobe){
						node = null;
					}
				}

				// Runs only after a successful parse, so maps with no stored tags fall into the
				// untagged group.
				setUntagged(rModels, untagged); //set maps with no tags to Untagged group.


			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				try {
					if(fis != null){
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void saveTags(ArrayList<ResourceModel> rModels, String untagged){
		// Skips writing when no model has a file, so an existing tags file is not wiped by an
		// empty list.
		if(hasMaps(rModels)){
			File file = new File(path);
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);


				serializer.startTag("", "tags");
				serializer.text("\n");
				for(ResourceModel rm : rModels){
					try{
						if(rm.getFile() != null){
							// Maps whose only tag is untagged are not written; readTags restores
							// untagged for them, keeping the file small.
							if(rm.tags != null && (rm.tags.size() != 1 || !untagged.equals(rm.tags.get(0)))){
								serializer.startTag("", "map");
								// Only the file name is stored, so maps in different folders with
								// the same name share a tag entry.
								serializer.attribute("", "PATH", rm.getFile().getName());
								// Tags are URI-joined with commas; expandTags splits on commas and
								// decodes each part, which reverses this.
								serializer.attribute("", "TAGS", App.uriJoin(rm.tags, ","));
								serializer.endTag("", "map");
								serializer.text("\n");
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				serializer.endTag("", "tags");
				serializer.endDocument();
				Writer out = null;

				// The whole document is built in memory first, so the file is only opened once
				// serialising has succeeded.
				out = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(file),"UTF8"),
								8*1024);

				try{
					out.write(writer.toString());
					out.flush();
				}
				finally{
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	private static void setTag(ArrayList<ResourceModel> rModels, String aFilePath, String aTag) {
		if(aTag != null && aTag.trim().length() != 0){
			for(ResourceModel m : rModels){
				if(m.getFile() != null){
					// Matches on file name only; the first match wins.
					if(m.getFile().getName().equals(aFilePath)){
						m.tags.clear(); //force dups out
						m.tags.addAll(expandTags(aTag));
						break;
					}
				}
				else{
					// Models with no file are skipped and the search goes on.
					continue;
				}
			}
		}		
	}

	/**
	 * Set all the tags of a group to 'Untagged' if they
	 * have no tags otherwise. This marks them as missing
	 * tags so that the app can display them without erroneously
	 * grouping them with others.
	 * 
	 * @param rModels
	 * @param untagged
	 */
	private static void setUntagged(ArrayList<ResourceModel> rModels, String untagged) {
		for(ResourceModel rm : rModels){
			if(rm.getFile() != null){
				if(rm.tags.size() == 0){
					rm.tags.add(untagged);
				}
			}
		}
	}
	
	
	private static List<String> expandTags(String rawTags){
		// "a,b%2Cc" splits into "a" and "b%2Cc", which decodes to "b,c".
		ArrayList<String> tags = new ArrayList<String>(Arrays.asList(rawTags.split(",")));
		ArrayList<String> decodedtags = new ArrayList<String>();
		for(String s : tags){
			decodedtags.add(Uri.decode(s));
		}
		return decodedtags;
	}
	
	private static boolean hasMaps(ArrayList<ResourceModel> rModels){
		//true only if at least one map has a file, so no tags file
		//is written when there are no maps.
		
		if(rModels!= null && rModels.size() != 0){
			// A single model with a file is enough.
			for(ResourceModel rm : rModels){
				if(rm.getFile() != null){
					return true;
				}
			}
		}
		return false;
	}
}
