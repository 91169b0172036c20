/*
 * Maps a character to an index letter. ASCII letters are upper-cased; any other character is
 * encoded as GB2312, and only a two-byte result is placed among the TABLE ranges, with everything
 * else giving '#'.
 */
package com.zenmelia.im.utils;

import java.nio.charset.Charset;

/**
 * 取字符的索引字母：拉丁字母取大写，GB2312一级汉字按编码区间取拼音首字母，其他为'#'
 */
public class IMGB2Alpha {

	// 一级汉字按拼音排序，每个首字母的起始编码，最后一个是结束编码
	private static final int[] TABLE = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	/**
	 * 23 letters against 24 table entries, so TABLE[i + 1] stays in bounds; I, U and V are absent
	 * and are never returned.
	 */
	private static final char[] ALPHA = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

	public char Char2Alpha(char ch) {
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
			return Character.toUpperCase(ch);
		}
		byte[] bytes = String.valueOf(ch).getBytes(Charset.forName("GB2312"));
		if (bytes.length == 2) {
			// Each byte is masked to unsigned before joining, high byte first.
			int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
			for (int i = 0; i < ALPHA.length; i++) {
				if (code >= TABLE[i] && code < TABLE[i + 1]) {
					return ALPHA[i];
				}
			}
		}
		return '#';
	}
}
