/*
 * Static helpers for hashing, Base64 text coding, number-to-name encoding and directory creation;
 * the text methods work on UTF-8 bytes and pass null input straight through as null.
 */
package am.imsdk.t;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DTTool {
	/** 32 lower-case hex digits of the MD5 of the UTF-8 text */
	public static String getMD5String(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 prints as "ff"
				// rather than as a sign-extended value.
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			DTLog.e(e.toString());
			return null;
		}
	}

	public static String getBase64EncodedString(String text) {
		if (text == null) {
			return null;
		}
		// NO_WRAP keeps the output on one line with no trailing newline, matching the NO_WRAP
		// decode below.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** Returns null when the text is not Base64 */
	public static String getBase64DecodedString(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			DTLog.e("not Base64: " + text);
			return null;
		}
	}

	/** A stable, path-safe name for a number, used for file and folder names */
	public static String getEncodedString(long value) {
		// Negative values print in their 64-bit two's-complement form, e.g. 255 gives "ff" and -1
		// gives "ffffffffffffffff".
		return Long.toHexString(value);
	}

	public static void checkCreateDirectory(String path) {
		File directory = new File(path);
		// mkdirs also creates any missing parent folders; an existing path is left as it is.
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}
}
