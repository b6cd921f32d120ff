/*
 * Sends a POST synchronously: headers from HttpRequest are copied onto an HttpURLConnection, the
 * body goes out with a fixed length, and the status code with the body text comes back as an
 * HttpResponse. The timeouts bound both connecting and each read.
 */
package am.imsdk.a.http;

import am.imsdk.action.fileserver.StreamTools;
import am.imsdk.t.DTLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP calls over HttpURLConnection; run them off the main thread.
 */
public class HttpUtils {
	
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects.
	 */
	private static final int CONNECT_TIMEOUT = 5000; // 连接超时
	private static final int READ_TIMEOUT = 30000; // 读取超时

	/**
	 * POSTs the request's body and returns the reply whatever its status, or null when the
	 * request could not be sent or the reply not read.
	 */
	public static HttpResponse httpPost(HttpRequest request) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			for (Map.Entry<String, String> entry : request.getRequestProperties().entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			// Encoded once, so the same byte count feeds both the fixed length and the write.
			byte[] body = request.getBodyData() == null ? new byte[0]
					: request.getBodyData().getBytes("UTF-8");
			// A fixed length sends a Content-Length header and streams the body without chunking
			// or buffering it whole.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(body);
			outputStream.close();
			
			// From here the status is known even for error replies, which are returned rather than
			// treated as failures.
			int responseCode = connection.getResponseCode();
			// 4xx/5xx的应答体在错误流中,可能没有
			InputStream inputStream = responseCode < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			String responseBody = inputStream == null ? "" : StreamTools.streamToStr(inputStream);
			return new HttpResponse(responseCode, responseBody);
		} catch (IOException e) {
			DTLog.w("httpPost error! url=" + request.getUrl() + " " + e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on both success and failure, releasing the connection.
				connection.disconnect();
			}
		}
	}
}
