/*
 * Caches IMAudio objects by file ID under one lock, so all callers with the same ID share one
 * object. Audio made from bytes, or from none for a recording, gets a client-side ID made from the
 * time and a counter. After upload, replaceClientFileID moves the map entry to the server ID; the
 * audio's own ID is set separately by the caller.
 */
package am.imsdk.model.serverfile.audio;

import java.util.HashMap;

/**
 * Keeps one IMAudio per file ID, so every caller of the same ID shares one object. An audio made
 * here from bytes (or from none, for a recording) gets a client-side file ID, which
 * replaceClientFileID swaps for the server's once it is uploaded.
 */
public final class IMAudiosMgr {

	private IMAudiosMgr() {
	}

	public static IMAudiosMgr getInstance() {
		if (sSingleton == null) {
			synchronized (IMAudiosMgr.class) {
				if (sSingleton == null) {
					sSingleton = new IMAudiosMgr();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Never returns null. An audio not yet in memory is created under that ID, with its bytes
	 * read from disk when the file is there.
	 */
	public synchronized IMAudio getAudio(String fileID) {
		// The whole lookup-and-create runs under the instance lock, so two threads asking for the
		// same new ID get the same object.
		IMAudio audio = mMapAudios.get(fileID);
		if (audio == null) {
			audio = new IMAudio();
			audio.setFileID(fileID);
			// The disk read happens once, when the object is first created; later calls return the
			// cached object without touching disk.
			audio.readFromFile();
			mMapAudios.put(fileID, audio);
		}
		return audio;
	}
	
	/**
	 * A new audio holding the bytes (null for a recording still to be written to its path) under
	 * a new client-side file ID. Nothing is written until the caller saves it.
	 */
	public synchronized IMAudio getAudio(byte[] buffer) {
		IMAudio audio = new IMAudio();
		audio.setFileID(newClientFileID());
		audio.setBuffer(buffer);
		// The object is registered under its client ID at once, so getAudio with that ID returns
		// this same audio before upload.
		mMapAudios.put(audio.getFileID(), audio);
		return audio;
	}
	
	/**
	 * Files the audio held under oldFileID under newFileID. The audio itself keeps its ID until
	 * the caller sets it.
	 */
	public synchronized void replaceClientFileID(String oldFileID, String newFileID) {
		// Removing before putting means the old ID no longer finds the audio; an unknown old ID
		// does nothing.
		IMAudio audio = mMapAudios.remove(oldFileID);
		if (audio != null) {
			mMapAudios.put(newFileID, audio);
		}
	}
	
	// 客户端临时文件ID,上传成功后换成服务器的文件ID
	private static synchronized String newClientFileID() {
		// The counter is bumped under the class lock, so two IDs made in the same millisecond
		// still differ, for example caud_<time>_3 and caud_<time>_4.
		return "caud_" + System.currentTimeMillis() + "_" + (++sClientFileIDCount);
	}
	
	private HashMap<String, IMAudio> mMapAudios = new HashMap<String, IMAudio>();
	
	private static long sClientFileIDCount = 0;
	private static volatile IMAudiosMgr sSingleton;
}
