/*
 * Each constructor passes its arguments straight to RoundedImageView2, so this class takes the
 * same attributes and draws exactly as that class does.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;

import imsdk.ui.a2.RoundedImageView2;

/**
 * The public name of the rounded avatar view; the drawing is done by RoundedImageView2.
 */
public class RoundedImageView extends RoundedImageView2 {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
