/*
 * Saves maps to local storage and manages per-revision copies of them. setActive writes a map to
 * App.filePath plus the dir prefix plus the resource's file name, binds that File to the resource,
 * and then restores the resource's date as the file's modification time. storeRevision writes the
 * same kind of output to a revision path under App.cloudPath. Revision paths exist only for
 * resources that have a revision and a file name ending in ".mm"; hasRevision and getRevision
 * check for and open that path. The remaining helpers derive temp and backup names by swapping the
 * extension, and copy one file's bytes into another.
 */
package net.evvonor.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.evvonor.App;
import net.evvonor.file.MapFactory;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

public class SchemaManager implements ISchemaManager {
	/**
	 * Prefix placed between App.filePath and the file name by setActive; the no-argument
	 * constructor leaves it empty, so files land directly under App.filePath.
	 */
	private String dir;
	
	public SchemaManager(){
		dir = "";
	}

	public SchemaManager(String dir) {
		this.dir = dir;
	}

	/**
	 * Stamps whatever File the resource currently holds, not a path computed here; the value goes
	 * straight to File.setLastModified, which takes milliseconds since the epoch.
	 */
	public void setDate(ResourceModel rModel, long date) {
		File file = rModel.getFile();
		file.setLastModified(date);
	}
	
	public boolean setActive(MapModel map){
		// Plain string concatenation, so dir needs its own trailing separator: filePath "/sd/",
		// dir "maps/" and "a.mm" give "/sd/maps/a.mm".
		String sPath = App.filePath + dir + map.resource.getFileName();
		File file = new File(sPath);
		// The resource is rebound to the target file before the save so that setDate below stamps
		// this same file.
		map.resource.setFile( file);
		
        try {
			FileOutputStream foStream = new FileOutputStream(file);
            MapFactory.saveMap( map, foStream);
            
            // Done after saveMap, because the write itself would reset the modification time.
            setDate(map.resource, map.resource.getDate());

		} catch (Exception e) {
			e.printStackTrace();		
		}
		return false;
	}
	

	
	@Override
	public InputStream getRevision( ResourceModel res) {
		// Null comes back both when no revision file exists and when opening it fails.
		if( hasRevision( res))
			try {
				return new FileInputStream(new File( getRevisionPath( res)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}

	@Override
	public boolean storeRevision( MapModel mModel) {
        String sPath = getRevisionPath( mModel.resource);
        // No path can be built when the resource lacks a revision or a ".mm" name, so nothing is
        // written.
        if( sPath == null)
        	return false;
        File file = new File(sPath);
        
        try {
			FileOutputStream foStream = new FileOutputStream(file);
            MapFactory.saveMap( mModel, foStream);
            
            // setDate uses the resource's bound file, not the revision file written just above.
            setDate(mModel.resource, mModel.resource.getDate());
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return false;
	}
	
	/**
	 * Returns the extension including its dot, e.g. "a.b.mm" gives ".mm"; a name without a dot or
	 * a null resource gives null.
	 */
	public String getExtension( ResourceModel rModel) {
		if( rModel != null) {
			String str = rModel.getFile().getName();
			int periodLoc = str.lastIndexOf(".");
			if( periodLoc != -1) {
				return str.substring( periodLoc);
			}
		}
		return null;
	}
	
	/**
	 * Cuts at the last dot, so "a.b.mm" gives "a.b"; a name without a dot gives null.
	 */
	public String getFileNameNoExt( ResourceModel rModel) {
		if( rModel != null) {
			String str = rModel.getFile().getName();
			int periodLoc = str.lastIndexOf(".");
			if( periodLoc != -1) {
				return str.substring( 0, periodLoc);
			}
		}
		return null;
	}


	public String getTempName2(ResourceModel rModel) {
		String s = null;
		if( rModel != null && rModel.getFile() != null) {
			try {
				String str = rModel.getFile().getName();
				// Only names ending in ".mm" in any case yield a result, e.g. "Map.MM" gives
				// "Map.tmp"; a name shorter than three characters makes substring throw, which is
				// caught and leaves null.
				if( str.substring(str.length()-3).toLowerCase().equals(".mm")) {
					String sansExt = str.substring(0, str.length()-3);
					s = sansExt+ ".tmp";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	public String getTempName(String filename) {
		String s = null;
		if( filename == null)
			s = null;
		else {
        	// Replaces the text after the last dot or appends when there is none: "x.mm" gives
        	// "x.tmp", "notes" gives "notes.tmp".
        	int periodLoc = filename.lastIndexOf(".");
        	if( periodLoc != -1) {
        		String sansExt = filename.substring(0, periodLoc);
        		s = sansExt+ ".tmp";
        	}
        	else
        		s = filename+ ".tmp";
		}
		return s;
	}

	public String getBackupPath(File file) {
		String s = null;
		if( file == null)
			s = null;
		else {
			// Keeps the backup beside the original, e.g. "/d/a.mm" becomes "/d/a.bak".
			String path = file.getParent()+ File.separatorChar;
			String filename = getBackupName( file.getName());
			s = path+ filename;
		}
		return s;
	}

	public String getBackupName2(ResourceModel rModel) {
		String s = null;
		if( rModel != null && rModel.getFile() != null) {
			try {
				String str = rModel.getFile().getName();
				// Same ".mm" rule as getTempName2, with ".bak" in place of ".tmp".
				if( str.substring(str.length()-3).toLowerCase().equals(".mm")) {
					String sansExt = str.substring(0, str.length()-3);
					s = sansExt+ ".bak";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	public String getBackupName(String filename) {
		String s = null;
		if( filename == null)
			s = null;
		else {
        	// "a.mm" gives "a.bak" and "a" gives "a.bak".
        	int periodLoc = filename.lastIndexOf(".");
        	if( periodLoc != -1) {
        		String sansExt = filename.substring(0, periodLoc);
        		s = sansExt+ ".bak";
        	}
        	else
        		s = filename+ ".bak";
		}
		return s;
	}
	
	@Override
	public boolean deleteRevision( ResourceModel res) {
		return false;
	}

	@Override
	public boolean hasRevision( ResourceModel res) {
		// True only when a revision path can be built and a file already exists there.
		String path = getRevisionPath( res);
		if( path == null)
			return false;
		File file = new File( path);
	    return file.exists();
	}
	
	private String getRevisionPath( ResourceModel res) {
		// Null when the resource has no revision or no revision name.
		String name = (res.getRevision() != null) ? getRevisionName( res) : null;
		// App.cloudPath is prepended with no separator added.
		return (name != null) ? App.cloudPath+name : null;
	}

	// builds "<base>.<revision>.mm" from the lowercased name of the resource's .mm file
	private String getRevisionName( ResourceModel res) {
		String s = null;
		// Lowercasing means the revision name is lowercase even for mixed-case files: "Map.MM" at
		// revision 3 gives "map.3.mm".
		String str = res.getFile().getName().toLowerCase();
		if(res.getRevision() != null && str.substring(str.length()-3).toLowerCase().equals(".mm")) {
			String sansExt = str.substring(0, str.length()-3);
			s = sansExt+ "."+ res.getRevision()+ ".mm";
		}
		return s;
	}
	
	/**
	 * Copies src into dst in 1 KB chunks; the nested finally blocks close the output and then the
	 * input even if a read or write throws.
	 */
	void copy( File src, File dst) throws IOException {
		  InputStream in = new FileInputStream(src);
		  try {
		  OutputStream out = new FileOutputStream(dst);
		  try {

		  // Transfer bytes from in to out
		  byte[] buf = new byte[1024];
		  int len;
		  // read returns -1 at end of stream, which ends the loop.
		  while ((len = in.read(buf)) > 0) {
		      out.write(buf, 0, len);
		  }
		  } finally {
		  out.close();
		  }
		  } finally {
		  in.close();
		  }
	}	
}
