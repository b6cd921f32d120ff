/*
 * The immutable status-and-body pair that httpPost returns; the body is an empty string, not null,
 * when the connection offered no stream.
 */
package am.imsdk.a.http;

/**
 * The status code and the body text (UTF-8) of a reply that HttpUtils received.
 */
public class HttpResponse {
	
	private int mResponseCode;
	private String mResponseBody;

	public HttpResponse(int responseCode, String responseBody) {
		mResponseCode = responseCode;
		mResponseBody = responseBody;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseBody() {
		return mResponseBody;
	}
}
