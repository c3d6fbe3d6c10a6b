/*
 * Copies one named entry out of a zip archive, either to a file or into memory. Both methods scan
 * the entries in order and take the first non-directory entry whose name, lower-cased and trimmed,
 * equals findFile, so findFile must itself be lower-case with no surrounding spaces. Each method
 * closes the ZipFile on every exit, whether the entry is found, not found, or an IOException
 * occurs, so the caller must not use it afterwards.
 */
package net.evvonor.file.formats;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZIPUtil {
	/**
	 * When no entry matches, dest is neither created nor changed. Data is copied in 1 KB blocks
	 * until read returns -1.
	 */
	public static void extract(ZipFile zipFile, File dest, String findFile) throws IOException {
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()
						&& entry.getName().toLowerCase().trim()
								.equals(findFile)) {

					// The finally block closes the file even when the copy fails, so it is
					// released before the catch block deletes it.
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(dest));
					try {

					byte[] buffer = new byte[1024];

					int nrBytesRead = 0;

					InputStream inStream = zipFile.getInputStream(entry);

					while ((nrBytesRead = inStream.read(buffer)) > 0) {
						bos.write(buffer, 0, nrBytesRead);
					}

					} finally {
						bos.close();
					}

					zipFile.close();
					return;
				}

			}
			zipFile.close();
		} catch (IOException ioe) {
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			// A part-written file is removed and the zip closed before the caller sees the error.
			dest.delete();
			zipFile.close();
			throw ioe;
		}
	}

	/**
	 * Closing the buffered wrapper around a ByteArrayOutputStream leaves the copied bytes readable
	 * in the returned stream.
	 */
	public static ByteArrayOutputStream extractStream(ZipFile zipFile,
			String findFile) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (!entry.isDirectory()
						&& entry.getName().toLowerCase().trim()
								.equals(findFile)) {

					BufferedOutputStream bos = new BufferedOutputStream(output);

					byte[] buffer = new byte[1024];

					int nrBytesRead = 0;

					InputStream inStream = zipFile.getInputStream(entry);

					while ((nrBytesRead = inStream.read(buffer)) > 0) {
						bos.write(buffer, 0, nrBytesRead);
					}

					bos.flush();
					bos.close();

					zipFile.close();
					
					return output;
				}

			}
			zipFile.close();
		} catch (IOException ioe) {
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			// A part-read entry is not returned; the zip is closed before the caller sees the
			// error.
			zipFile.close();
			throw ioe;
		}
		
		// When nothing matches, the stream is returned empty rather than null.
		return output;
	}
}
