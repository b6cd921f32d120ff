/*
 * Tests whether a string is null or empty, returning true for either.
 */
package am.imsdk.a.util;

public class StringUtils {
	/**
	 * 类说明：String相关工具类
	 */
	
	/**
	 * 判断字符串为空或长度等于零
	 * 
	 * @param str 
	 * @return
	 */
	public static boolean isNull(String str) {
		if (str == null || str.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

}
