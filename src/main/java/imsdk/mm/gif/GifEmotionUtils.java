/*
 * Each instance owns a cache of decoded pictures keyed by file path, so reusing one instance for
 * every row of a list decodes each picture only once. setSpannableText finds tags with a regular
 * expression and asks FacesXml for each tag's file. It decodes each file at most once through
 * getFaceBitmap and lays an image span over the tag's characters.
 */
package imsdk.mm.gif;

import am.dtlib.model.c.tool.DTFileTool;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import imsdk.mm.util.FacesXml;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the emoticons of a chat text: each tag of FacesXml's list, such as "{smile}", is drawn as
 * its picture, at the height of a line of the text. Tags not in the list stay as they are
 * written.
 */
public class GifEmotionUtils {
	/** A tag: braces around anything but braces, e.g. "{smile}". */
	private static final Pattern FACE_TAG_PATTERN = Pattern.compile("\\{[^{}]+\\}");

	private Context mContext;
	/** Decoded pictures by file path. */
	private HashMap<String, Bitmap> mFaceBitmaps = new HashMap<String, Bitmap>();

	public GifEmotionUtils(Context context) {
		mContext = context;

		// The list is read at login; a view made before that reads it here.
		if (!FacesXml.hasParse()) {
			// If reading the list fails here, getFacePath finds nothing and the tags simply stay
			// as text.
			FacesXml.downLoadGif(context.getApplicationContext());
		}
	}

	/**
	 * Sets content as the text of textView, with its emoticon tags drawn as pictures.
	 * 
	 * @param handler the thread of textView, for redrawing moving pictures; the pictures of the
	 *            list are still ones, so it may be null
	 */
	public void setSpannableText(TextView textView, String content, Handler handler) {
		if (textView == null) {
			return;
		}
		if (content == null) {
			textView.setText("");
			return;
		}

		SpannableString spannable = new SpannableString(content);
		// Pictures are drawn a quarter larger than the text size, e.g. 32 px text gives 40 px
		// squares.
		int size = (int) (textView.getTextSize() * 1.25f);
		Matcher matcher = FACE_TAG_PATTERN.matcher(content);
		// Each match is a separate tag, so "{a}{b}" yields two spans; in "{a{b}" only "{b}"
		// matches, because the pattern does not allow nested braces.
		while (matcher.find()) {
			Bitmap bitmap = getFaceBitmap(matcher.group());
			if (bitmap == null) {
				continue;
			}
			BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			drawable.setBounds(0, 0, size, size);
			// EXCLUSIVE_EXCLUSIVE keeps text typed next to a tag from joining its span;
			// ALIGN_BOTTOM rests the picture on the bottom of the line.
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable);
	}

	private Bitmap getFaceBitmap(String tag) {
		String path = FacesXml.getFacePath(tag);
		if (path == null) {
			return null;
		}
		// A picture that fails to decode is not cached, so it is read and logged again on every
		// later use.
		Bitmap bitmap = mFaceBitmaps.get(path);
		if (bitmap == null) {
			byte[] buffer = DTFileTool.getContentOfFile(path);
			if (buffer != null) {
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
			if (bitmap == null) {
				DTLog.e("face picture not readable: " + path);
				return null;
			}
			mFaceBitmaps.put(path, bitmap);
		}
		return bitmap;
	}
}
