/*
 * Describes one map file and its link to a cloud copy: the local File, name, dates, remote map id
 * with its Cloud kind, revision, user, tags, and a sync state taken from the int constants.
 * identifyFile maps a file extension to a FileType. getBundle and getMessage pack the map id and
 * cloud type into an Android Message. setTentativeOk moves the state to OK unless it is CRASH.
 */
package net.evvonor.models;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourceModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * State codes kept in the state field; they are plain ints, so setState accepts any value.
	 */
	public static final int OK = 0;
	public static final int UPLOAD = 1;
	public static final int DOWNLOAD = 2;
	public static final int MISSING = 3;
	public static final int CHECKING = 4;
	public static final int ERROR = 5;
	public static final int DIRTY = 6;
	public static final int NOT_SIGNED_IN = 7;
	public static final int WAITING = 8;
	public static final int REMOVE = 9;
	public static final int CRASH = 10;
	
	public static enum FileType { FREEMIND, MINDJET_XML, MINDJET_ZIP, XMIND_ZIP, UNKOWN, NONE, XMIND };
	public enum Cloud { NONE, CLOUD, MINDMEISTER}; 
	
	private String name;
	private long date;
	private File file;
	private Long mapID;
	private Integer revision;
	private String user;
	private Cloud cloudType = Cloud.NONE;
	private long downloadDate;
	
	/**
	 * Lets the parser know that it should try to guess nodes styles depending sub nodes. 
	 */
	public boolean doAutoStyle = false;
	
    public final List<String> tags = new ArrayList<String>();
	
	public int mindjetBackgroundColour = 0xFFFFFFFF;

	/**
	 * State of a resource model. (IE UPLOAD = should be pushed to the cloud, DOWNLOAD should be updated)
	 * */	
	private int state = CHECKING;
	
	public ResourceModel() {
	}

	public ResourceModel(Long mapId, Cloud cloudType)	{
		
		this.setMapID(mapId, cloudType);
	}
	
	/**
	 * Copies date, file, map id with cloud type, name, revision, state and user. tags,
	 * doAutoStyle, downloadDate and mindjetBackgroundColour keep their defaults in the copy.
	 */
	public ResourceModel(ResourceModel mRes) {
		
		this.setDate(mRes.getDate());
		this.setFile(mRes.getFile());
		this.setMapID(mRes.getMapID(),mRes.getCloudType());
		this.setName(mRes.getName());
		this.setRevision(mRes.getRevision());
		this.setState(mRes.getState());
		this.setUser(mRes.getUser());
	}
	
	public Long getMapID() {
		
		return this.mapID;
	}

	/**
	 * Sets the map id and cloud type in one call; both constructors that take an id go through
	 * here.
	 */
	public void setMapID(Long mapID, Cloud ct) {
		
		this.mapID = mapID;
		this.setCloudType(ct);
	}

	public String getUser() {
		
		return this.user;
	}

	public void setUser(String user) {
		
		this.user = user;
	}

	public String getName() {
		
		return this.name;
	}

	public void setName(String name) {
		
		this.name = name;
	}

	public long getDate() {
		
		return this.date;
	}

	public void setDate(long date) {
		
		this.date = date;
	}

	public File getFile() {
		
		return this.file;
	}

	public void setFile(File file) {
		
		this.file = file;
	}

	public Integer getRevision() {
		
		return this.revision;
	}

	public void setRevision(Integer revision) {
		
		this.revision = revision;
	}

	public int getState() {
		
		return state;
	}

	public void setState(int state) {
		
		this.state = state;
	}
	
	public String getFileName() {
		
		return (this.file == null) ? null : this.file.getName();	
	}
	
	public boolean isCloud(Cloud cloudType) {
		
		// True only when a map id is set. A null cloudType matches any kind; otherwise it must
		// equal the stored kind. For example, mapID 42 with MINDMEISTER gives true for null and
		// for MINDMEISTER, but false for CLOUD.
		return ((cloudType == null) && this.mapID != null) || ((this.getCloudType() == cloudType) && this.mapID != null);
	}

	public Cloud getCloudType() {
		
		return cloudType;
	}

	public void setCloudType(Cloud cloudType) {
		
		this.cloudType = cloudType;
	}
	
	public FileType getFileType() {
		
		return ResourceModel.identifyFile(this.getFile());
	}
	
	public void rename(String newName) {
		
		File oldFile = this.getFile();
		// The new file sits in the same directory as the old one. The boolean from renameTo is not
		// checked, and this.file still refers to the old path afterwards.
		File newFile = new File(oldFile.getParent() + File.separator + newName);
		oldFile.renameTo(newFile);
	}

	public long getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}
	
	public Bundle getBundle() {
		
		Bundle result = new Bundle();
		// mapId is unboxed from the Long, and the cloud type is stored as its enum name, such as
		// CLOUD.
		result.putLong("mapId",this.getMapID());
		result.putString("cloudType", this.getCloudType().toString());
		
		return result;
	}
	
	public Message getMessage(int what) {
		
		Message result = new Message();
		result.what = what;
		result.setData(this.getBundle());
		return result;
	}

	public void setTentativeOk() {
		
		// CRASH is left as it is; any other state, such as ERROR or DIRTY, becomes OK.
		if (this.getState() != CRASH)
			this.setState(OK);
	}
	
	public void setTags(List<String> labelIds) {
		
        // Replaces the contents of the final tags list in place, so existing references to tags
        // see the new labels.
        this.tags.clear();
        this.tags.addAll(labelIds);
	}
	
	public static FileType identifyFile(File file) {
		
		if (file == null)
			return FileType.NONE;
		
		// Matching uses the lower-cased name, so Plan.MMAP gives MINDJET_ZIP. A name with none of
		// the listed endings gives UNKOWN, and a null file gives NONE.
		String fName = file.getName().toLowerCase();
		
		FileType result = FileType.UNKOWN;
		
		if (fName.endsWith(".xmmap"))
			result = FileType.MINDJET_XML;
		else if (fName.endsWith(".mm")) 
			result = FileType.FREEMIND;
		else if (fName.endsWith(".mmap"))
			result = FileType.MINDJET_ZIP;		
		else if (fName.endsWith(".xmind"))
			result = FileType.XMIND_ZIP;
		else if (fName.endsWith(".xmml"))
			result = FileType.XMIND;
		
		return result;
	}
}
