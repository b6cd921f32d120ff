/*
 * Draws the image with rounded corners: the normal ImageView output is rendered into an offscreen
 * bitmap, masked with a rounded rectangle, and the result is copied to the screen canvas. Each
 * draw pass recycles the two bitmaps of the previous pass and allocates new ones at the view's
 * current size; both are held through soft references. setCornerRadius clamps and rescales the
 * radius, converts it to pixels with the display density, and draw reads it as mRoundness.
 */
package imsdk.ui.a2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class RoundedImageView2 extends ImageView {
	/**
	 * Pixels per density-independent unit; converts between the value given to setCornerRadius and
	 * mRoundness in pixels.
	 */
	private final float mDensity = getContext().getResources().getDisplayMetrics().density; 
    /**
     * Corner radius in pixels, used by draw for both the x and y radius; init sets it to 0, which
     * gives square corners.
     */
    private float mRoundness;
    
    //2个软引用，描述一个图像
 	//原图用于裁剪的中间结果
     private SoftReference<Bitmap> originalBitmap;
   //最后的结果原图+裁剪
 	private SoftReference<Bitmap> composedBitmap;
    
    public RoundedImageView2(Context context) {
        super(context);
        init();
    }
    
    public RoundedImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public RoundedImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
   @Override
   	public void draw(Canvas canvas) {
	   // Frees the previous pass's bitmaps before new full-size ARGB_8888 bitmaps are allocated,
	   // so repeated draws do not keep both generations in memory.
	   if(composedBitmap != null && composedBitmap.get() != null && !composedBitmap.get().isRecycled()){
		   composedBitmap.get().recycle();
		}
		if(originalBitmap != null && originalBitmap.get() != null && !originalBitmap.get().isRecycled()){
			originalBitmap.get().recycle();
		}
		
		// 获得图像的宽与高
		int w = getWidth(), h = getHeight();

		// 创建输出的合成图像 
		composedBitmap = new SoftReference<Bitmap>(Bitmap.createBitmap(w, h, 
				Bitmap.Config.ARGB_8888));
		
		// 创建一张原始图像    
		originalBitmap = new SoftReference<Bitmap>(Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888));

		// Either soft reference may already be cleared; the view then paints nothing for this
		// pass.
		if (composedBitmap.get() == null || originalBitmap.get() == null) {
			//createbitmap 不成功的事情
			return;
		}

		// 创建一个和原始图像一样大小位图画布
		Canvas composedCanvas = new Canvas(composedBitmap.get());
		Canvas originalCanvas = new Canvas(originalBitmap.get());

		// 不要锯齿
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// 设置paint的颜色   
		paint.setColor(0xff000000);

		// 绘制原始图像到画布上
		super.draw(originalCanvas);

		// 清除在图像四角处在裁剪过程中残留的原图像
		composedCanvas.drawARGB(0, 0, 0, 0);

		// 绘制圆矩形到合成画布上
		composedCanvas
				.drawRoundRect(new RectF(0, 0, w, h), mRoundness, mRoundness,
						paint);

		// 绘制原始位图图像到合成画布上，只保留圆角矩形内的部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps source pixels only where the black rounded rectangle was drawn, so the
		// corners stay transparent.
		composedCanvas.drawBitmap(originalBitmap.get(), 0, 0, paint);
		canvas.drawBitmap(composedBitmap.get(), 0, 0, new Paint());

	}

    public float getCornerRadius() { 
    	return mRoundness / mDensity; 
    }

    /**
     * Set the corner radius of the RoundedImageView. Note that you can set a
     * maximum roundness of 90.
     * 
     * @param value The corner radius, clamped to the range 0 to 90.
     */
    public void setCornerRadius(float value) {
        if (value >= 90) {
            value = 90;
        } else if (value <= 0) {
            value = 0;                  
        } 
        
        // Example: 45 gives 45 / 0.9 = 50, and at density 2 mRoundness becomes 100 pixels;
        // getCornerRadius then returns 50, not 45.
        value /= 0.9f;
        mRoundness = value * mDensity;
    }
    
    private void init() {
        setCornerRadius(0f);
    }
}
