/*
 * Only the one-argument addView is checked; the other addView overloads add children without the
 * check, and constructors pass straight to RelativeLayout.
 */
package imsdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root of a custom left/right chat bubble, filled by the host in
 * IMChatView.OnChatCustomChatViewInitListener.onInitView.
 */
@SuppressLint("NewApi")
public class IMCustomRView extends RelativeLayout {

	public IMCustomRView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IMCustomRView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMCustomRView(Context context) {
		super(context);
	}

	@Override
	public void addView(View child)
	{
		// Tags are compared by identity, so two children with no tag count as the same and a
		// second untagged child is dropped.
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			// Same rule as IMCustomLView: a recycled row calls onInitView again, and a child whose
			// tag is the same object as an existing child's tag is not added twice.
			if (this.getChildAt(i).getTag() == child.getTag())
			{
				child = null;
				return;
			}
		}
		super.addView(child);
	}
}
