/*
 * Saves an uploaded Struts form file to a path on disk.
 */
package com.melrolix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.struts.upload.FormFile;

public class FileUtil {

	/**
	 * Writes the uploaded file's bytes to path.
	 */
	public static void writeToFile(FormFile file, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(file.getFileData());
		} finally {
			// Closed in finally so the file handle is released even when the write fails.
			out.close();
		}
	}
}
