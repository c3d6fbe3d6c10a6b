package net.evvonor.file;

import java.io.File;

import net.evvonor.App;

/**
 * Creates the folders the app keeps its files in.
 */
public class FileIO {

	/**
	 * Creates the map folder App.filePath and the cloud and meister folders under it, where they
	 * are missing.
	 * 
	 * @return true when App.filePath did not exist and was created
	 */
	public static boolean createDirectorys() {
		boolean created = new File(App.filePath).mkdirs();
		new File(App.cloudPath).mkdirs();
		new File(App.meisterPath).mkdirs();
		return created;
	}
}
