/*
 * Escapes each char at or above 128 as a backslash-u sequence and copies ASCII chars unchanged.
 */
package mobi.lorvirio.frameowrk.core.util;

/**
 * 字符串工具类
 */
public class StringUtil
{
	/**
	 * 将非ASCII字符转换为Unicode转义（反斜杠、u 和四位小写十六进制），ASCII字符保持不变
	 * 
	 * @param str
	 *            原字符串
	 * @return 转换后的字符串
	 */
	public static String utf8ToUnicode(String str)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c < 128)
			{
				sb.append(c);
			} else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
