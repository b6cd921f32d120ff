/*
 * Downloads a file from the file server in two steps. onActionBegan checks the file ID and the own
 * UID. Step 1 runs FetchURLTask, which posts fid, fromuid and vercode and parses the JSON reply
 * into mRealURL, and nextStep then leads to step 2, where DownFileTask GETs that URL into mBuffer.
 * Network work runs in doInBackground, while results and failures are handled in onPostExecute on
 * the main thread, so mRealURL and mBuffer are written there. Progress is derived from
 * mLengthFinished and mLengthOffset against getTotalLengthExpected.
 */
package am.imsdk.action.fileserver;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class IMActionDownloadFile extends IMActionFile
{
	// 运行参数
	public String mFileID = "";
	
	// 内部字段,运行时字段
	protected long mUID;
	
	// 解析出来的URL,也许用户并不关心这个URL,即为内部数据
	protected String mRealURL = "";
	
	// 实际文件长度
	public int mRealFileLength;
	
	// 结果在mBuffer内,如有需要,自行解析图片或者其他参数
	public byte[] mBuffer;
	
	// 允许下载的最大文件长度
	protected static final int MAX_FILE_LENGTH = 1048576;

	public IMActionDownloadFile()
	{
		super();
		
		// Step 1 resolves the URL and step 2 fetches the bytes; each step advances only through
		// nextStep in the task callbacks.
		mStepCount = 2;
	}

	@Override
	public void onActionBegan()
	{
		// 判断
		if (!IMParamJudge.isFileIDLegal(mFileID))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		mUID = IMUsersMgr.getInstance().getMySelfUID();
		if (mUID == 0)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public void onActionStepBegan(int step)
	{
		switch (step)
		{
			// 先去服务器获取URL的步骤
			case 1:
			{				
				// A new task is built per run because an AsyncTask can execute only once; the UID
				// is handed over because fetchURL checks it on the worker thread.
				FetchURLTask task = new FetchURLTask();
				task.mUID = mUID;
				task.execute(new String[]{mFileID});
			}
			break;
			
			case 2:
			{
				// 上一步有可能给后台报错,例如发错fid
				DTLog.d("mRealURL:" + mRealURL);
				
				// Both a null and an empty URL end the action here, so DownFileTask is never
				// started without a target.
				if (mRealURL == null)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				if (mRealURL.length() == 0)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				DownFileTask task = new DownFileTask();
				task.execute(new String[]{mRealURL});
			}
			break;
			
			default:
			{
				
			}
			break;
		}
	}
	
	// 从服务器获取file的实际URL地址
	private class FetchURLTask extends AsyncTask<String, Integer, String>
	{
		// 运行期参数
		private long mUID = 0;
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// An IOException becomes an empty string, which onPostExecute reports as a server
				// error.
				return fetchURL(params[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				DTLog.w("fetchURL error! url=" + params[0]);
				return "";
			}
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// fetchURL returns null when the request threw before a body was read; null and empty
			// both mean no reply and go to doneWithServerError.
			if (result == null)
			{
				result = "";
			}
			if (result.length() == 0)
			{
				doneWithServerError();
				return;
			}
			
			// 解析JSON,给mRealURL赋值
			long errcode = 0;
			JSONObject obj;
			try
			{
				obj = new JSONObject(result);
			}
			catch (JSONException e)
			{
				// 服务器返回的怎么不是JSON String
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
				return;
			}
			
			// 先考察errcode是多少,说不定人家是错误返回,告诉你FileID该段不合法呢!(×_×)
			try
			{
				// A missing errcode keeps the default 0; only a positive code, e.g. errcode 1,
				// ends the action with the Illegal FileID message.
				errcode = obj.getLong("errcode");
			}
			catch (JSONException e)
			{
				// 没有errcode字段视为正常返回
			}			
			if (errcode > 0)
			{
				done("Illegal FileID");
				return;
			}
			
			
			// 正式提取URL字段
			try
			{
				// getString fails when the key is absent, which ends as an SDK error rather than a
				// server error.
				mRealURL = obj.getString("url");
			}
			catch (JSONException e)
			{
				// 服务器给的JSON中没有URL???
				e.printStackTrace();
				doneWithIMSDKError();
				return;
			}
			if (mRealURL.length() == 0)
			{
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
				return;
			}
			
			// Only a non-empty url gets here; step 2 then reads mRealURL.
			nextStep();
		}
		
		private String fetchURL(String fileID) throws IOException
		{
			////////////////////////////////////////
			// 判断与处理参数
			if (mUID == 0)
			{
				DTLog.e("mUID == 0");
				return "";
			}
			if (fileID == null)
			{
				DTLog.e("fileID == null");
				return "";
			}
			if (fileID.length() == 0)
			{
				DTLog.e("fileID.length() == 0");
				return "";
			}
			
			
			////////////////////////////////////////////////
			// 准备HttpPost并且执行

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 连接超时
			
			
			String strResult = null;
			
			// 子类可改地址与参数,例如按宽高拉取图片
			HttpPost post = initHttpPost(fileID, false);
			try
			{
				HttpResponse response = client.execute(post);
				if (response == null)
				{
					DTLog.e("response == null");
					return "";
				}

				// The form entity length is stored as finished data, and that length minus 121 (45
				// + 25 + 27 + 24) is added to the offset used by getTotalLengthExpected.
				mLengthFinished = post.getEntity().getContentLength();
				mLengthOffset += mLengthFinished - (45 + 25 + 27 + 24);

				done(100.0 * mLengthFinished / getTotalLengthExpected());
				
				// A non-200 status is treated like no reply, so the caller ends with a server
				// error.
				if (response.getStatusLine().getStatusCode() != 200)
				{
					DTLog.e("get file url error!");
					return "";
				}
				
				// 接收文件URL,以JSON String的形式
				InputStream is = response.getEntity().getContent();
				strResult = StreamTools.streamToStr(is);
				DTLog.d("======get file url :" + strResult);
			}
			catch (Exception e)
			{
				// Other exceptions are only logged and leave strResult null.
				e.printStackTrace();
			}
			finally
			{
				// 断开连接，释放资源
				client.getConnectionManager().shutdown();
			}
			
			// 防止服务器不返回长度为字段
			done(100.0);
			
			return strResult;
		}
	}
	
	private class DownFileTask extends AsyncTask<String, Integer, byte[]>
	{
		@Override
		protected byte[] doInBackground(String... params)
		{
			try
			{
				return downFile(params[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				DTLog.e("downFile error! params[0]=" + params[0]);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(byte[] result)
		{
			super.onPostExecute(result);
			
			// mBuffer is assigned even when null; only a non-null array moves on via nextStep.
			mBuffer = result;
			if (mBuffer == null)
			{
				doneWithIMSDKError();
				return;
			}
			
			nextStep();
		}
		
		private byte[] downFile(String realURL) throws IOException
		{
			////////////////////////////////////////
			// 判断与处理参数
			if (realURL == null)
			{
				DTLog.e("realURL == null");
				return null;
			}
			if (realURL.length() == 0)
			{
				DTLog.e("realURL.length() == 0");
				return null;
			}
			
			
			////////////////////////////////////////////////
			// 准备HttpGet并且执行

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 连接超时
			
			HttpGet get = new HttpGet(realURL);
			HttpResponse response = client.execute(get);
			

			// The URL length is added as finished data, and that length minus 166 is added to the
			// offset, before the body is read.
			mLengthFinished += realURL.length();
			mLengthOffset += realURL.length() - 166;
			done(100.0 * mLengthFinished / getTotalLengthExpected());
			
			if (response == null)
			{
				DTLog.e("response == null");
				return null;
			}
			
			InputStream inputStream = response.getEntity().getContent();
			int temp = 0;
			int totalLength = 0;
			// Content-Length is -1 when the server sends none; that case and anything above
			// MAX_FILE_LENGTH are refused, so the array below is never sized from a truncated
			// cast.
			long contentLength = response.getEntity().getContentLength();
			mRealFileLength = (int) contentLength;
			DTLog.d("mRealFileLength:" + mRealFileLength);
			if (contentLength < 0)
			{
				// 返回的文件长度未知
				DTLog.e("mRealFileLength < 0");
				doneWithIMSDKError();
				return null;
			}
			if (contentLength > MAX_FILE_LENGTH)
			{
				// 返回的文件长度超出限制值
				DTLog.e("mRealFileLength > MAX_FILE_LENGTH");
				doneWithIMSDKError();
				return null;
			}
			
			byte[] result = new byte[mRealFileLength];
			// Reads until the buffer is full or read returns -1; each chunk adds to
			// mLengthFinished and reports progress, e.g. 1000 bytes arriving as 400, 400 and 200
			// take three passes.
			while ((temp != -1) && (totalLength < mRealFileLength))
			{
				temp = inputStream.read(result, totalLength, mRealFileLength - totalLength);
				// -1 表示读到流末尾
				if (temp != -1)
				{
					totalLength += temp;
					
					mLengthFinished += temp;
					done(100.0 * mLengthFinished / getTotalLengthExpected());
				}
			}
			// A stream that ends early, e.g. after 600 of 1000 bytes, yields null, and
			// onPostExecute then ends with an SDK error.
			if (mRealFileLength != totalLength)
			{
				DTLog.e("mRealFileLength != recvLength");
				return null;
			}
			
			return result;
		}
	}
	

	@Override
	public long getTotalLengthExpected()
	{
		// Before the Content-Length is known, the 1 MiB cap serves as the denominator; afterwards
		// the total is 475 plus the file length plus the offset, e.g. 475 + 1000 + 0 = 1475.
		if (mRealFileLength == 0)
		{
			return MAX_FILE_LENGTH;
		}
		return 475 + mRealFileLength + mLengthOffset;
	}
	
	protected HttpPost initHttpPost(String fileID, boolean ipAddress) throws UnsupportedEncodingException
	{
		// 文件指纹:fid + uid
		String fingerPrint = fileID + mUID;
		
		String verCode = DTTool.getMD5String(fingerPrint);
		
		String address = getHttpAddress(ipAddress);
		DTLog.d("httpAddress==" + address);
		HttpPost request = new HttpPost(address);
		
		ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("fid", fileID));
		nvps.add(new BasicNameValuePair("fromuid", mUID + ""));
		nvps.add(new BasicNameValuePair("vercode", verCode));
		
		// The three fields are sent URL-encoded as UTF-8 form data.
		HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");  
		request.setEntity(entity); 
		return request;
	}
	
	protected String getHttpAddress(boolean ipAddress)
	{
		// 固定不使用IP地址
		ipAddress = false;
		String fileServerURL = "";
		if (ipAddress)
		{
			fileServerURL = getFileServerURL() + "/file/download";
		}
		else
		{
			fileServerURL = getFileServerURL() + "/file/download";
		}
		
		return fileServerURL;
	}
}
