/*
 * HTTP header names for cache-control and expires, as lowercase strings.
 */
package am.imsdk.a.http;

public class HttpConstants {

	public static final String CACHE_CONTROL = "cache-control";
	public static final String EXPIRES = "expires";
}
