/*
 * Holds the parts of one POST that HttpUtils.httpPost reads: the URL, the headers in the order
 * first set, and an optional text body.
 */
package am.imsdk.a.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request for HttpUtils: the URL, the request headers (HttpURLConnection's naming) and
 * a text body sent as UTF-8.
 */
public class HttpRequest {
	
	private String mUrl;
	/**
	 * LinkedHashMap keeps headers in insertion order; setting a name again replaces its value in
	 * place.
	 */
	private Map<String, String> mRequestProperties = new LinkedHashMap<String, String>();
	/**
	 * A null body is sent as an empty one.
	 */
	private String mBodyData;

	public HttpRequest(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setRequestProperty(String name, String value) {
		mRequestProperties.put(name, value);
	}

	public Map<String, String> getRequestProperties() {
		return mRequestProperties;
	}

	public void setBodyData(String bodyData) {
		mBodyData = bodyData;
	}

	public String getBodyData() {
		return mBodyData;
	}
}
