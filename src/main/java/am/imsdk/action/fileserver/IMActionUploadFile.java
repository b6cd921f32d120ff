/*
 * One-step action that checks the buffer and my UID, then runs the upload on an AsyncTask so the
 * network call stays off the calling thread, and turns the reply into mFileID or an error end.
 * Progress is reported while the request body is written, as the share of bytes counted by
 * ProgressOutputStream against getTotalLengthExpected.
 */
package am.imsdk.action.fileserver;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads mBuffer to the file server in one step: a multipart POST to /file/upload with the
 * parts "fromuid", "vercode" (MD5 of the uid text) and "file". The reply's "fid" is put in
 * mFileID before done() runs, since callers may replace onActionDone and read it there.
 */
public class IMActionUploadFile extends IMActionFile
{
	// 运行参数,要上传的数据
	public byte[] mBuffer;
	
	// 结果,服务器返回的文件ID
	public String mFileID = "";
	
	// 内部字段,运行时字段
	protected long mUID;
	
	// 整个请求体的长度,发送前得出
	protected long mRequestLength;
	
	public IMActionUploadFile()
	{
		super();
		
		mStepCount = 1;
	}
	
	@Override
	public void onActionBegan()
	{
		// 判断
		if (mBuffer == null || mBuffer.length == 0)
		{
			// A missing or empty buffer ends the action before any request is built.
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// The UID is read once here and copied into the task, so the request uses the user who was
		// current when the action began.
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
		if (step != 1)
		{
			return;
		}
		
		UploadTask task = new UploadTask();
		task.mUID = mUID;
		// execute runs upload on a background thread and delivers its result to onPostExecute on
		// the main thread.
		task.execute(mBuffer);
	}
	
	private class UploadTask extends AsyncTask<byte[], Integer, String>
	{
		// 运行期参数
		private long mUID = 0;
		
		@Override
		protected String doInBackground(byte[]... params)
		{
			try
			{
				return upload(params[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				DTLog.w("upload error!");
				// An I/O failure becomes an empty result, which onPostExecute turns into a server
				// error.
				return "";
			}
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// An empty result covers a network failure, a null response and a non-200 status; all
			// of them end as a server error.
			if (result == null || result.length() == 0)
			{
				doneWithServerError();
				return;
			}
			
			JSONObject obj;
			try
			{
				obj = new JSONObject(result);
			}
			catch (JSONException e)
			{
				// 服务器返回的不是JSON String
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
				return;
			}
			
			// A missing errcode counts as 0, meaning success.
			long errcode = obj.optLong("errcode", 0);
			if (errcode != 0)
			{
				DTLog.w("upload errcode=" + errcode);
				doneWithServerError();
				return;
			}
			
			String fileID = obj.optString("fid", "");
			// A reply with errcode 0 whose fid fails IMParamJudge's file-ID check still ends as a
			// server error.
			if (!IMParamJudge.isFileIDLegal(fileID))
			{
				DTLog.w("illegal fid: " + fileID);
				doneWithServerError();
				return;
			}
			
			mFileID = fileID;
			done();
		}
		
		private String upload(byte[] buffer) throws IOException
		{
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Only the connection timeout is set, at 5 seconds; no read timeout is set here.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 连接超时
			
			HttpPost post = new HttpPost(getFileServerURL() + "/file/upload");
			try
			{
				// 写出请求体时按已写出的字节数报告进度
				MultipartEntity entity = new MultipartEntity()
				{
					@Override
					public void writeTo(OutputStream outStream) throws IOException
					{
						super.writeTo(new ProgressOutputStream(outStream));
					}
				};
				// This mUID is UploadTask's own field, which shadows the action's and holds the
				// value copied in onActionStepBegan.
				entity.addPart("fromuid", new StringBody(mUID + ""));
				// vercode is the MD5 of the same decimal UID text; e.g. uid 42 hashes the string
				// "42".
				entity.addPart("vercode", new StringBody(DTTool.getMD5String(mUID + "")));
				entity.addPart("file", new ByteArrayBody(buffer, "file"));
				
				// Taken before sending so progress divides by the whole body, including boundaries
				// and text parts; if the entity reports no positive length, getTotalLengthExpected
				// falls back to the buffer length.
				mRequestLength = entity.getContentLength();
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				if (response == null)
				{
					DTLog.e("response == null");
					return "";
				}
				
				if (response.getStatusLine().getStatusCode() != 200)
				{
					DTLog.e("upload file error! status=" + response.getStatusLine().getStatusCode());
					return "";
				}
				
				// 接收文件ID,以JSON String的形式
				InputStream is = response.getEntity().getContent();
				String strResult = StreamTools.streamToStr(is);
				DTLog.d("======upload file result :" + strResult);
				return strResult;
			}
			finally
			{
				// 断开连接，释放资源
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	// 计数写出的字节,分块写出以便进度逐步上报
	private class ProgressOutputStream extends FilterOutputStream
	{
		public ProgressOutputStream(OutputStream outputStream)
		{
			super(outputStream);
		}
		
		@Override
		public void write(int oneByte) throws IOException
		{
			out.write(oneByte);
			progress(1);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException
		{
			while (count > 0)
			{
				// Writes in chunks of at most 8192 bytes so progress rises in steps; e.g. 20000
				// bytes go out as 8192, 8192 and 3616, each followed by a progress report.
				int length = Math.min(count, 8192);
				out.write(buffer, offset, length);
				offset += length;
				count -= length;
				progress(length);
			}
		}
		
		private void progress(int length)
		{
			mLengthFinished += length;
			// Passes the percentage of bytes written so far; e.g. 8192 of 16384 reports 50.0.
			done(100.0 * mLengthFinished / getTotalLengthExpected());
		}
	}
	
	@Override
	public long getTotalLengthExpected()
	{
		// Prefers the full multipart length once upload has set it; until then the raw buffer
		// length is used, and 0 when there is no buffer.
		if (mRequestLength > 0)
		{
			return mRequestLength;
		}
		return mBuffer == null ? 0 : mBuffer.length;
	}
}
