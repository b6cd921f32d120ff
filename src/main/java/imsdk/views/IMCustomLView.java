/*
 * A LinearLayout whose one-argument addView leaves out a child whose tag is already on a present
 * child.
 */
package imsdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class IMCustomLView extends LinearLayout {

	public IMCustomLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IMCustomLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMCustomLView(Context context) {
		super(context);
	}

	@Override
	public void addView(View child)
	{
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			// Tags are compared by reference, so equal but distinct tag objects both get in, while
			// two null tags count as a match.
			if (this.getChildAt(i).getTag() == child.getTag())
			{
				child = null;
				return;
			}
		}
		super.addView(child);
	}
}
