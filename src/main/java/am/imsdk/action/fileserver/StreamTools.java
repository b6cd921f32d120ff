/*
 * Static helper that drains an InputStream into memory and returns its whole content as one
 * string.
 */
package am.imsdk.action.fileserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 流工具
public final class StreamTools
{
	private StreamTools()
	{
	}
	
	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String streamToStr(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		
		try
		{
			// read returns -1 only at end of stream, and each chunk is copied with its real
			// length, so a last partial read of, say, 100 bytes adds 100 bytes, not 4096.
			while ((length = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, length);
			}
		}
		finally
		{
			// The close sits in finally, so the stream is closed even when a read throws.
			inputStream.close();
		}
		
		// The text is decoded once from the whole collected buffer, so a multi-byte character
		// split across two 4096-byte reads still comes out whole.
		return outputStream.toString("UTF-8");
	}
}
