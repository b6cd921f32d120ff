/*
 * Lazily created singleton that caches IMFileText objects in a map by file ID, filled either from
 * new texts or from saved files; all map access is synchronized.
 */
package am.imsdk.action.ammsgs;

import java.util.HashMap;

/**
 * Keeps one IMFileText per file ID, so every caller of the same ID shares one object. A long text
 * filed here gets a client-side file ID, which replace swaps for the server's once it is
 * uploaded.
 */
public final class IMFileTextsMgr
{
	private IMFileTextsMgr()
	{
	}

	public static IMFileTextsMgr getInstance()
	{
		// Double-checked locking on a volatile field, so only one instance is created even when
		// threads race.
		if (sSingleton == null)
		{
			synchronized (IMFileTextsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMFileTextsMgr();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * A new file text holding the text under a new client-side file ID. Nothing is written until
	 * the caller saves it.
	 */
	public synchronized IMFileText getFileTextWithText(String text)
	{
		IMFileText fileText = new IMFileText();
		fileText.setFileID(newClientFileID());
		fileText.setText(text);
		// Filed under its new ID, so later getFileText calls return this same object.
		mMapFileTexts.put(fileText.getFileID(), fileText);
		return fileText;
	}
	
	/**
	 * The file text in memory, else the one saved on disk under that ID; null when there is
	 * neither.
	 */
	public synchronized IMFileText getFileText(String fileID)
	{
		IMFileText fileText = mMapFileTexts.get(fileID);
		if (fileText == null)
		{
			fileText = new IMFileText();
			fileText.setFileID(fileID);
			// A failed read leaves the map unchanged, so a later call tries the file again.
			if (!fileText.readFromFile())
			{
				return null;
			}
			mMapFileTexts.put(fileID, fileText);
		}
		return fileText;
	}
	
	/**
	 * Files the text held under oldFileID under newFileID. The file text itself keeps its ID until
	 * the caller sets it.
	 */
	public synchronized void replace(String oldFileID, String newFileID)
	{
		IMFileText fileText = mMapFileTexts.remove(oldFileID);
		if (fileText != null)
		{
			mMapFileTexts.put(newFileID, fileText);
		}
	}
	
	// 客户端临时文件ID,上传成功后换成服务器的文件ID
	private static synchronized String newClientFileID()
	{
		// The counter keeps IDs unique within one millisecond: two calls in the same millisecond
		// give "ctxt_<millis>_1" and "ctxt_<millis>_2".
		return "ctxt_" + System.currentTimeMillis() + "_" + (++sClientFileIDCount);
	}
	
	private HashMap<String, IMFileText> mMapFileTexts = new HashMap<String, IMFileText>();
	
	/**
	 * Shared by all callers and advanced only under the class lock of newClientFileID.
	 */
	private static long sClientFileIDCount = 0;
	private static volatile IMFileTextsMgr sSingleton;
}
