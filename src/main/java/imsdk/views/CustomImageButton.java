/*
 * Wraps an ImageButton and a TextView, inflated from a layout looked up by name, into one widget
 * that custom XML attributes configure. Construction inflates the layout, then initAttrs fills the
 * cs* fields, then initViews applies them, then addOnClickListeners runs; initViews relies on that
 * order. Clicks and touches on the inner views go to listeners stored on the wrapper, with the
 * wrapper passed as the clicked view. Background and image setters are redirected to the inner
 * button.
 */
package imsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.mm.util.CPResourceUtil;

public class CustomImageButton extends FrameLayout {
	
	private Context mContext;
	private ImageButton mBtn;
	private TextView mTv;
	
	/**
	 * Values from XML attributes; zero or null means the attribute was absent, and initViews skips
	 * those.
	 */
	private Drawable csBackground, csSrc;
	private CharSequence csText;
	private int csWidth, csHeight, csTextColor;
	private float csWeight, csTextSize;
	
	private OnClickListener mOnClickListener;
	private OnTouchListener mOnTouchListener;
	
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		init(attrs);
	}

	public CustomImageButton(Context context) {
		super(context);
		mContext = context;
		
		init(null);
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		init(attrs);
		
	}
	
	protected void init(AttributeSet attrs) {
		LayoutInflater.from(mContext).inflate(CPResourceUtil.getLayoutId(mContext, "im_custom_imagebutton"), this);
		
		initAttrs(attrs);
		initViews(mContext);
		addOnClickListeners();
	}
	
	/**
	 * Each attribute is read only when present, so absent ones keep their zero defaults. Styleable
	 * indexes are resolved by name at runtime, and the TypedArray is recycled in finally even if a
	 * lookup throws.
	 */
	protected void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			
			TypedArray a = null;
			
			try {
				int[] attrIds = CPResourceUtil.getStyleableArray(mContext, "CustomImageButton");
				if (attrIds != null)
					a = mContext.obtainStyledAttributes(attrs, attrIds);
				
				if (a != null) {
					int r;
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_background");
					if (a.hasValue(r))
						csBackground = a.getDrawable(r);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_src");
					if (a.hasValue(r))
						csSrc = a.getDrawable(r);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_text");
					if (a.hasValue(r))
						csText = a.getText(r);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_width");
					if (a.hasValue(r))
						csWidth = a.getDimensionPixelSize(r, 0);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_height");
					if (a.hasValue(r))
						csHeight = a.getDimensionPixelSize(r, 0);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_weight");
					if (a.hasValue(r))
						csWeight = a.getFloat(r, 0.0f);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_textColor");
					if (a.hasValue(r))
						csTextColor = a.getColor(r, Color.BLACK);
					
					r = CPResourceUtil.getStyleable(mContext, "CustomImageButton_custom_textSize");
					if (a.hasValue(r))
						csTextSize = a.getDimension(r, 0.0f);
				}
			} finally {
				if (a != null)
					a.recycle();
			}
		}
	}
	
	protected void initViews(Context context) {
		mBtn = (ImageButton) findCustomViewById("im_cusbtn");
		mTv = (TextView) findCustomViewById("im_tv");
		
		if (csBackground != null) {
			if (Build.VERSION.SDK_INT < 16) {
				mBtn.setBackgroundDrawable(csBackground);
			} else {
				mBtn.setBackground(csBackground);
			}
		}
		
		if (csSrc != null) {
			mBtn.setImageDrawable(csSrc);
		}
		
		if (csText != null) {
			mTv.setText(csText);
		}
		
		// Applied only when the attribute is set; otherwise the text keeps its own color.
		if (mTv != null && csTextColor != 0)
			mTv.setTextColor(csTextColor);
		
		// The attribute value is in pixels, so it goes to the paint directly; setTextSize below
		// instead passes through TextView's scaled-pixel setter.
		if (csTextSize != 0.0f)
			mTv.getPaint().setTextSize(csTextSize);
		
		// Keeps the layout's own size when no width, no height and no weight of 1 were given.
		if (csWidth == 0 && csHeight == 0 && csWeight != 1) {
			return;
		}
		
		// The cast requires the button's parent in the inflated layout to be a RelativeLayout.
		RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) mBtn.getLayoutParams();
		if (csWidth != 0) {
			btnLayoutParams.width = csWidth;
		}
		
		if (csHeight != 0) {
			btnLayoutParams.height = csHeight;
		}
		
		// Runs after the width check, so a weight of 1 overrides any custom width with
		// MATCH_PARENT.
		if (csWeight == 1) {
			btnLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		mBtn.setLayoutParams(btnLayoutParams);
	}
	
	/**
	 * The text becomes clickable only when it is non-empty and no touch listener is set; otherwise
	 * it is made non-clickable. setText calls this again, so the rule follows text changes.
	 */
	protected void addOnClickListeners() {
		if (mBtn != null)
			mBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads the field at click time, so a listener set after construction is still
					// used.
					if (mOnClickListener != null)
						mOnClickListener.onClick(CustomImageButton.this);
				}
			});
		
		if (mTv != null && mTv.getText() != null && mTv.getText().toString().length() > 0 && mOnTouchListener == null) {
			mTv.setClickable(true);
			mTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnClickListener != null)
						mOnClickListener.onClick(CustomImageButton.this);
				}
			});
		} else if (mTv != null){
			mTv.setClickable(false);
		}
	}
	
	/**
	 * Returning true consumes every touch on the button, so once this is installed the button's
	 * click listener no longer fires.
	 */
	protected void addOnTouchListeners() {
		if (mBtn != null) {
			if (mTv != null)
				mTv.setClickable(false);
			mBtn.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mOnTouchListener != null)
						mOnTouchListener.onTouch(v, event);
					return true;
				}
			});
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only stores the listener and does not call super, so the frame itself never becomes
		// clickable; clicks come from the inner views.
		mOnClickListener = l;
	}
	
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
		addOnTouchListeners();
	}
	
	public void setText(String text) {
		if (mTv != null) {
			mTv.setText(text);
			addOnClickListeners();
		}
	}
	
	public void setTextColor(int color) {
		if (mTv != null)
			mTv.setTextColor(color);
	}
	
	public void setTextSize(float size) {
		if (mTv != null)
			mTv.setTextSize(size);
	}
	
	public void setBackground(Drawable background) {
		// The null check also covers calls from the View constructor, which can set a background
		// before mBtn is assigned; such a call then has no effect.
		if (mBtn != null) {
			if (Build.VERSION.SDK_INT < 16) {
				mBtn.setBackgroundDrawable(background);
			} else {
				mBtn.setBackground(background);
			}
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if (mBtn != null)
			mBtn.setBackgroundColor(color);
	}
	
	public void setBackgroundDrawable(Drawable background) {
		if (mBtn != null)
			mBtn.setBackgroundDrawable(background);
	}
	
	public void setBackgroundResource(int resid) {
		if (mBtn != null)
			mBtn.setBackgroundResource(resid);
	}
	
	public void setImageAlpha(int alpha) {
		if (mBtn != null)
			mBtn.setImageAlpha(alpha);
	}
	
	public void setImageBitmap(Bitmap bm) {
		if (mBtn != null)
			mBtn.setImageBitmap(bm);
	}
	
	public void setImageDrawable(Drawable drawable) {
		if (mBtn != null)
			mBtn.setImageDrawable(drawable);
	}
	
	public void setImageResource(int resId) {
		if (mBtn != null)
			mBtn.setImageResource(resId);
	}
	
	/**
	 * Resolves the id by name in the app's package, so the inflated layout must define views with
	 * those id names.
	 */
	protected View findCustomViewById(String id) {
		return findViewById(getId(mContext, id));
	}
	
	private int getId(Context context, String name) {
		return getIdByResources(context, "id", name);
	}
	
	private int getIdByResources(Context context, String defType, String name) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
}
