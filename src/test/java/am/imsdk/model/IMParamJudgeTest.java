/*
 * Each check returns false on a bad value and leaves its reason in getLastError, so every failing
 * assert is followed at once by the text it should have left.
 */
package am.imsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that login rests on, and the error text that getLastError then gives. */
@RunWith(RobolectricTestRunner.class)
public class IMParamJudgeTest {
	@Test
	public void customUserID() {
		assertTrue(IMParamJudge.isCustomUserIDLegal("alice_01@x.com"));
		// A leading '#' is accepted, while the same sign at the end fails with the character-set
		// error.
		assertTrue(IMParamJudge.isCustomUserIDLegal("#CustomerService"));
		assertFalse(IMParamJudge.isCustomUserIDLegal("a"));
		assertEquals("customUserID长度不能小于2", IMParamJudge.getLastError());
		assertFalse(IMParamJudge.isCustomUserIDLegal("al ice"));
		assertEquals("customUserID不得包含空格", IMParamJudge.getLastError());
		assertFalse(IMParamJudge.isCustomUserIDLegal("alice#"));
		assertEquals("customUserID只能由字母、数字、下划线或@符组成", IMParamJudge.getLastError());
	}

	@Test
	public void password() {
		assertTrue(IMParamJudge.isPasswordLegal("p"));
		assertFalse(IMParamJudge.isPasswordLegal(""));
		assertEquals("password不能为空字符串", IMParamJudge.getLastError());
		// 33 characters, one over the limit of 32; a single character is enough to pass.
		assertFalse(IMParamJudge.isPasswordLegal("123456789012345678901234567890123"));
		assertEquals("password长度不得超过32", IMParamJudge.getLastError());
	}

	@Test
	public void appKey() {
		assertTrue(IMParamJudge.isAppKeyLegal("abcdefghijklmnopqrstuvwx"));
		// Both a wrong character and a wrong length give the same error text.
		assertFalse(IMParamJudge.isAppKeyLegal("abcdefghijklmnopqrstuvw-"));
		assertEquals("非法appKey", IMParamJudge.getLastError());
		assertFalse(IMParamJudge.isAppKeyLegal("short"));
		assertEquals("非法appKey", IMParamJudge.getLastError());
	}
}
