/*
 * All state is static, and every public method is synchronized on the class, so a reader never
 * sees a half-built list. downLoadGif collects entries into a local map and publishes it, then
 * sets the flag, only after the whole list has been processed. Callers check hasParse, call
 * downLoadGif if needed, and then look tags up with getFacePath.
 */
package imsdk.mm.util;

import am.dtlib.model.a.base.DTAppEnv;
import am.dtlib.model.c.tool.DTFileTool;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The emoticon list of the chat views. It is bundled with the library as the raw resource
 * "imsdk_faces" (entries {@code <face tag="{smile}" image="imsdk_face_smile.png"/>}); each image
 * is the raw resource of the same name without its extension. downLoadGif reads the list and
 * copies the images into the SDK's folder (IMFaces/), where getFacePath finds them. Nothing is
 * fetched from outside.
 */
public class FacesXml {
	
	private static final String FACES_RESOURCE_NAME = "imsdk_faces";
	private static final String FACES_DIRECTORY_NAME = "IMFaces";
	
	/** tag -> full path of its image in the SDK's folder, in the list's order */
	private static LinkedHashMap<String, String> sFacePaths = new LinkedHashMap<String, String>();
	/**
	 * Set only after sFacePaths has been replaced, and never cleared.
	 */
	private static boolean sHasParse = false;
	
	/**
	 * True once the list has been read and its images are in the SDK's folder.
	 */
	public static synchronized boolean hasParse() {
		return sHasParse;
	}
	
	/**
	 * Reads the bundled list and writes each image into the SDK's folder. Does nothing once it has
	 * succeeded; on failure it logs, and a later call tries again.
	 */
	public static synchronized void downLoadGif(Context context) {
		// A null context or an earlier success ends the call with no work, so repeated calls are
		// cheap.
		if (sHasParse || context == null) {
			return;
		}
		
		int listID = getRawID(context, FACES_RESOURCE_NAME);
		if (listID == 0) {
			DTLog.e("no raw resource " + FACES_RESOURCE_NAME);
			return;
		}
		
		// E.g. "<SDK folder>/IMFaces/", ending in a separator so the image name can be appended
		// directly.
		String directory = DTAppEnv.getIMSDKDirectoryFullPath() + File.separator
				+ FACES_DIRECTORY_NAME + File.separator;
		LinkedHashMap<String, String> facePaths = new LinkedHashMap<String, String>();
		
		InputStream inputStream = context.getResources().openRawResource(listID);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only start tags named face count; text, end tags and other elements are skipped.
				if (event != XmlPullParser.START_TAG || !parser.getName().equals("face")) {
					continue;
				}
				
				String tag = parser.getAttributeValue(null, "tag");
				String image = parser.getAttributeValue(null, "image");
				// An image name needs a dot after at least one character: "a.png" passes, while
				// ".png" and "png" are rejected and their entry is skipped.
				if (tag == null || image == null || image.indexOf('.') <= 0) {
					DTLog.e("bad face entry: tag=" + tag + " image=" + image);
					continue;
				}
				
				// The raw resource name is everything before the last dot, e.g.
				// "imsdk_face_smile.png" looks up the raw resource "imsdk_face_smile".
				int imageID = getRawID(context, image.substring(0, image.lastIndexOf('.')));
				if (imageID == 0) {
					DTLog.e("no raw resource for " + image);
					continue;
				}
				
				String path = directory + image;
				// If a write fails, the whole call returns before publishing, leaving the previous
				// map and flag unchanged; files already written stay on disk.
				if (!DTFileTool.writeToFile(readAll(context.getResources().openRawResource(imageID)), path)) {
					return;
				}
				// A repeated tag keeps its first position in the order but points at the image of
				// its last entry.
				facePaths.put(tag, path);
			}
		} catch (XmlPullParserException e) {
			DTLog.e("parse " + FACES_RESOURCE_NAME + " error: " + e);
			return;
		} catch (IOException e) {
			DTLog.e("read " + FACES_RESOURCE_NAME + " error: " + e);
			return;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The whole map is swapped at once under the class lock, so getFacePath sees either the
		// old list or the complete new one.
		sFacePaths = facePaths;
		sHasParse = true;
		DTLog.d("faces ready: " + facePaths.keySet());
	}
	
	/**
	 * The full path of the tag's image in the SDK's folder, or null for a tag not in the list.
	 */
	public static synchronized String getFacePath(String tag) {
		return sFacePaths.get(tag);
	}
	
	private static int getRawID(Context context, String name) {
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}
	
	/**
	 * Reads to the end of the stream and always closes it, even when a read throws.
	 */
	private static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} finally {
			inputStream.close();
		}
		return outputStream.toByteArray();
	}
}
