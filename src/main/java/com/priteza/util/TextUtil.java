/*
 * Converts printable ASCII characters in a string to their full-width forms.
 */
package com.priteza.util;

/**
 * 文本处理
 */
public class TextUtil {

	/**
	 * 半角字符转全角，使TextView中英文、数字与汉字混排时能整齐换行
	 */
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Space maps to the ideographic space, 12288; other printable ASCII moves up by 65248
			// to its full-width form, so 'A' (65) becomes 65313.
			if (c[i] == 32) {
				c[i] = (char) 12288;
			} else if (c[i] > 32 && c[i] < 127) {
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}
}
