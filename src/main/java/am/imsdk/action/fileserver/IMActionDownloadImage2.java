/*
 * Downloads an image through the file download action, optionally asking the server for a scaled
 * copy, and then decodes and stores it. initHttpPost is overridden so that FetchURLTask posts to
 * the image endpoint with width and high fields when mWidth is positive. onActionDone turns
 * mBuffer into mBitmap and saves it through IMImagesMgr, as a thumbnail for that size or as the
 * full photo.
 */
package am.imsdk.action.fileserver;

import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class IMActionDownloadImage2 extends IMActionDownloadFile
{
	// 运行参数
	// 宽为正值时按指定宽高拉取图片,为0时走普通文件下载地址
	public int mWidth;
	public int mHeight;

	// 结果
	public Bitmap mBitmap;
	@Override
	protected HttpPost initHttpPost(String fileID, boolean ipAddress) throws UnsupportedEncodingException
	{
		// 文件指纹:fid + uid
		String fingerPrint = fileID + mUID;

		String verCode = DTTool.getMD5String(fingerPrint);

		String address = null;
		// An mWidth of 0 uses the plain download address; a positive width posts to /file/image,
		// and a negative one posts to /file/download without size fields.
		if (mWidth == 0)
		{
			address = getHttpAddress(false);
		}
		else
		{
			String fileServerURL = "";
			if (ipAddress)
			{
				fileServerURL = getFileServerURL() + "/file/"
						+(mWidth>0?"image":"download");
			}
			else
			{
				 fileServerURL = getFileServerURL() + "/file/"
						+(mWidth>0?"image":"download");
			}
			address = fileServerURL;

		}
		HttpPost request = new HttpPost(address);

		ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("fid", fileID));
		nvps.add(new BasicNameValuePair("fromuid", mUID + ""));
		nvps.add(new BasicNameValuePair("vercode", verCode));
		// The height is sent under the field name high.
		if (mWidth > 0)
		{
			nvps.add(new BasicNameValuePair("width", mWidth + ""));
			nvps.add(new BasicNameValuePair("high", mHeight + ""));
		}
		HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");  
		request.setEntity(entity);
		return request;
	}

	@Override
	public void onActionDone()
	{
		// 解码图片并保存到本地
		if (mBuffer == null)
		{
			DTLog.e("mBuffer == null");
			return;
		}
		if (mBuffer.length == 0)
		{
			DTLog.e("mBuffer.length == 0");
			return;
		}
		DTLog.d("mBuffer.length:" + mBuffer.length);
		mBitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
		if (mBitmap == null)
		{
			DTLog.e("mBitmap == null");
			return;
		}

		// 按宽高拉取的是缩略图,存为该尺寸的缩略图,不当作原图
		if (mWidth > 0)
		{
			// The thumbnail is looked up by file ID and the requested width and height, so each
			// size is stored apart from the full photo.
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(mFileID, mWidth, mHeight);

			thumbnail.setBitmap(mBitmap);
			thumbnail.setBuffer(mBuffer);
			thumbnail.saveFile();
			return;
		}

		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mFileID);

		photo.setBitmap(mBitmap);
		photo.setBuffer(mBuffer);


		photo.saveFile();


	}
}
