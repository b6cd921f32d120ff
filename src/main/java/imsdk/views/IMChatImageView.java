/*
 * Adds no behaviour: every constructor passes its arguments straight to ImageView, so it is set up
 * and drawn exactly as an ImageView is.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-size photo of a chat message.
 */
public class IMChatImageView extends ImageView {
	public IMChatImageView(Context context) {
		super(context);
	}

	public IMChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMChatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
