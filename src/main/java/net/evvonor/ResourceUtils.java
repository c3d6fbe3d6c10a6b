package net.evvonor;

import java.util.regex.Pattern;

/**
 * Path helpers for the file links stored in maps.
 */
public class ResourceUtils {

	/**
	 * Returns targetPath relative to the folder that holds basePath (the map file), with ".." for
	 * each folder above it. Both paths are absolute and use pathSeparator.
	 */
	public static String getRelativePath(String targetPath, String basePath,
			String pathSeparator) {
		String[] target = targetPath.split(Pattern.quote(pathSeparator));
		String[] base = basePath.split(Pattern.quote(pathSeparator));

		// The last part of basePath is the map file, so only the folders before it count.
		int baseFolders = base.length - 1;
		int common = 0;
		while (common < baseFolders && common < target.length - 1
				&& target[common].equals(base[common])) {
			common++;
		}

		StringBuilder relative = new StringBuilder();
		for (int i = common; i < baseFolders; i++) {
			relative.append("..").append(pathSeparator);
		}
		for (int i = common; i < target.length; i++) {
			relative.append(target[i]);
			if (i < target.length - 1) {
				relative.append(pathSeparator);
			}
		}

		return relative.toString();
	}
}
