/*
 * Whole-file helpers that read a file into a byte array or write a byte array as a file's entire
 * content, reporting failure through the return value instead of an exception.
 */
package am.dtlib.model.c.tool;

import am.imsdk.t.DTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class DTFileTool {
	/** Returns null when the file is missing or cannot be read */
	public static byte[] getContentOfFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Creates the parent folders, then replaces the file's content */
	public static boolean writeToFile(byte[] buffer, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked; if it fails, opening the stream throws and
			// false is returned.
			parent.mkdirs();
		}
		try {
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(buffer);
			stream.close();
			return true;
		} catch (IOException e) {
			DTLog.w("writeToFile error! path=" + path);
			return false;
		}
	}
}
