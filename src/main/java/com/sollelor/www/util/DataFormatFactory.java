/*
 * Builds and checks the space-separated hex frames exchanged with the host unit, and converts
 * between text, hex strings and byte arrays. getCommandCode wraps a command code and its hex
 * content as 7E, code, content, checksum, 0D, with the checksum from getValidateCode;
 * parseReceiverMsgCommand splits a received frame the same way, recomputes that checksum and then
 * decides success from the reply code and, for some commands, a status byte. encode and decode
 * move text to and from UTF-16 big-endian hex pairs.
 */
package com.sollelor.www.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@SuppressLint("NewApi")
public class DataFormatFactory {
	private static final String TAG = "DataFormatFactory";
	/**
	 * 指令起止符
	 */
	public static final String startPrefix = "7E";
	public static final String endPrefix = "0D";
	/**
	 * 需要监测数据指令
	 */
	public static final String SENDDETECTMSG = "24";
	/**
	 * 指令之间的分隔符
	 */
	public static final String separater = " ";
	/**
	 * 查询地址信息指令
	 */
	public static final String QUERY_SYS_INFO = "2C";
	/**
	 * 查询成员信息增加删除指令
	 */
	public static final String QUERY_MEMBER_INFO = "21";

	public static final String QUERY_MEMBER_ADD_DEL = "22";
	
	public static final String QUERY_SYS_RESET = "23";
	
	/**
	 * Same value as SENDDETECTMSG, and QUERY_IDENTIFY_INFO shares 27 with SMART_HOME; commands are
	 * compared by value, so either name of a pair selects the same branch in
	 * parseReceiverMsgCommand.
	 */
	public static final String QUERY_EXPLOR_INFO = "24";
	
	public static final String QUERY_EXPLOR_ADD = "25";
	
	public static final String QUERY_EXPLOR_DEL = "26";
	
	public static final String QUERY_IDENTIFY_INFO = "27";
	
	public static final String QUERY_IDENTIFY_DEL = "28";
	
	public static final String TIME_ADJUST = "29";
	
	/**
	 * 布防与撤销指令
	 */
	public static final String QUERY_DEFENCE_WITHDRAW = "2D";
	/**
	 * 更新检查命令
	 */
	public static final String UPDATE_CHECK = "20";
	/**
	 * 开始下载
	 */
	public static final String UPDATE_DOWNLOAD = "2F";
	/**
	 * 查询防区大小
	 */
	public static final String QUERY_AREA_SIZE = "2B";

	/**
	 * 用于查询智能家居个数和开关信息
	 */
	public static final String SMART_HOME = "27";
	/**
	 * 查询设置时间编码
	 */
	public static final String DEFENCE_TIME = "2A";
	/**
	 * 重置密码指令
	 */
	public static final String QUERY_RESET_PWD = "2E";
	/**
	 * 命令包装成16进制发送的时候需要使用将命令码加上7E的开头和0D的结尾
	 * 
	 * @param code
	 *            命令码
	 * @param content
	 * @return
	 */
	public static String getCommandCode(String code, String content) {
		// Example: code 2C with content 01 02 gives 7E 2C 01 02 2F 0D, since 0x01 + 0x02 + 0x2C =
		// 0x2F; content must be hex pairs split by single spaces because the checksum parses each
		// piece.
		String command = startPrefix + separater + code + separater
				+ stringToHex(code, content) + separater + endPrefix;
		Log.i(TAG, "send to cmd:" + command);
		return command;
	}

	/**
	 * 将发送的内容转换成添加校验和过的字符串
	 * 
	 * @param content
	 * @return
	 */
	private static String stringToHex(String code, String content) {
		String processHex = getValidateCode(code, content);
		String retureValue = content + " " + processHex;
		return retureValue;

	}

	/**
	 * 获取校验码
	 * 
	 * @param code
	 *            命令码
	 * @param hexContent
	 *            16进制内容空格分开
	 * @return
	 */
	private static String getValidateCode(String code, String hexContent) {
		String[] strs = hexContent.split(" ");
		int sts = 0;
		for (int i = 0; i < strs.length; i++) {
			sts += Integer.parseInt(strs[i], 16);
		}
		// The checksum is the sum of every content byte plus the command code, kept to its low 8
		// bits: FF with code 2D gives 255 + 45 = 300, and 300 % 256 = 44 is returned as 2C; a
		// single digit is padded with 0 so the result is two uppercase characters.
		int validate = (sts + Integer.parseInt(code, 16)) % 256;
		String hex = Integer.toHexString(validate).toUpperCase(
				java.util.Locale.ENGLISH);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		return hex;
	}

	/**
	 * 将原始字符串转换成16进制字符串
	 * 
	 * @param Content
	 *            原始字符串
	 * @return 返回16进制字符串
	 */
	public static String orgionStringtoHex(String Content) {
		String result = "";
		for (int j = 0; j < Content.length(); j++) {
			// Each character is prefixed with 0 rather than converted to its code, so 123 becomes
			// 01 02 03; only single hex digit characters give valid byte pairs.
			result += "0" + Content.charAt(j) + " ";
		}
		result = result.trim();
		Log.i(TAG, "返回的字符串转16进制字符:" + result + " 原始值:" + Content);
		return result;
	}

	/**
	 * 解析接收到的数据并且验证是否正确，以及是否故障
	 * 
	 * @param command
	 *            接收到的命令
	 * @return 如果成功返回true，否则返回false
	 */
	public static boolean parseReceiverMsgCommand(String cmd, String command) {
		boolean result = false;
		// 分割字符串获取校验码
		String sepCommands[] = command.split(" ");

		// After the split, index 0 is the 7E start, 1 the reply code, 2 up to length-3 the
		// content, length-2 the checksum and the last the 0D end, which is not checked; status
		// bytes below are read by absolute index in this array.
		String code = sepCommands[1];
		String content = "";
		System.out.println("code: " + code);
		for (int i = 2; i < sepCommands.length - 2; i++) {
			content += sepCommands[i] + " ";
		}
		System.out.println("content:" + content);
		// 获得校验码
		String originValidate = sepCommands[sepCommands.length - 2];
		// 检验数据
		String validate = getValidateCode(code, content);
		// String comparison, so a received checksum in lowercase fails even when its value matches
		// the uppercase one computed here.
		if (originValidate.equals(validate)) {
			System.out.println("获得数据验证正确");
			// A failure reply carries the command code plus 0x80, for example 2D becomes AD, and
			// such a reply returns false.
			int error = Integer.parseInt(cmd, 16) + Integer.parseInt("80", 16);
			String errorCode = Integer.toHexString(error).toUpperCase();
			System.out.println("code:" + code + " cmd" + cmd + " "
					+ code.equals(cmd));
			if (code.equals(cmd)) {
				System.out.println("命令模式");
				// 1、查询地址信息指令
				if (cmd.equals(DataFormatFactory.QUERY_SYS_INFO)) {
					result = true;
				} else
				// 2、布放与撤防
				if (cmd.equals(DataFormatFactory.QUERY_DEFENCE_WITHDRAW)) {
					// For arm and disarm, status 03 at index 7 means failure and any other value
					// means success.
					String freeback = sepCommands[7];
					if ("03".equals(freeback)) {
						result = false;
					} else {
						result = true;
					}
				} else
				// 3、查询成员信息
				if (cmd.equals(DataFormatFactory.QUERY_MEMBER_INFO)) {
					result = true;
				} else
				// 4、增加删除成员
				if (cmd.equals(DataFormatFactory.QUERY_MEMBER_ADD_DEL)) {
					String freeback = sepCommands[7];
					if ("01".equals(freeback) || "03".equals(freeback)
							|| "02".equals(freeback) || "04".equals(freeback) || "05".equals(freeback)) {
						result = true;
					} else {
						result = false;
					}
				}// 5、询主机复位
				else if (cmd.equals(DataFormatFactory.QUERY_SYS_RESET)) {
					result = true;
				}// 6、查询探测器信息
				else if (cmd.equals(DataFormatFactory.QUERY_EXPLOR_INFO)) {
					result = true;
				} else
				// 7、查询新增探测器
				if (cmd.equals(DataFormatFactory.QUERY_EXPLOR_ADD)) {
					result = true;
				} else
				// 8、查询删除探测器
				if (cmd.equals(DataFormatFactory.QUERY_EXPLOR_DEL)) {
					// Here the status sits at index 6 and only 02 counts as success.
					String freeback = sepCommands[6];
					if ("02".equals(freeback)) {
						result = true;
					} else {
						result = false;
					}
				} else
				// 9、用于查询智能家居个数和开关信息 27
				if (cmd.equals(DataFormatFactory.QUERY_IDENTIFY_INFO)) {
					result = true;
				} else
				// 10、删除家居识别码
				if (cmd.equals(DataFormatFactory.QUERY_IDENTIFY_DEL)) {
					String freeback = sepCommands[6];
					if ("02".equals(freeback)) {
						result = true;
					} else {
						result = false;
					}
				} else
				// 11、查询时间调整, 29
				if (cmd.equals(DataFormatFactory.TIME_ADJUST)) {
					result = true;
				} else
				// 12、查询设置时间编码
				if (cmd.equals(DataFormatFactory.DEFENCE_TIME)) {
					result = true;
				}// 13、查询个数大小
				else if (cmd.equals(DataFormatFactory.QUERY_AREA_SIZE)) {
					System.out.println("--------------------------------");
					result = true;
				}// 14、重置密码指令
				else if (cmd.equals(DataFormatFactory.QUERY_RESET_PWD)) {
					// Only status 01 at index 6 counts as success for the password reset.
					String freeback = sepCommands[6];
					if ("01".equals(freeback)) {
						result = true;
					} else {
						result = false;
					}
				}// 15、进入主动更新及其他命令
				else {
					result = true;
				}
			} else if (code.equals(errorCode)) {
				System.out.println("错误模式");
				result = false;
			} else {
				System.out.println("命令码不正确");
				System.out.println("originValidate:" + originValidate
						+ " validate:" + validate);
				result = false;
			}
		} else {
			System.out.println("获得数据验证出错");
			result = false;
		}
		return result;
	}

	/**
	 * Lookup table for both encode and decode; indexOf finds only uppercase digits.
	 */
	private static String hexString = "0123456789ABCDEF";

	/*
	 * 将空格分隔的16进制字符串解码成字符串,适用于所有字符（包括中文）
	 */
	public static String decode(String bytes) {
		// Reads characters i and i+1, then skips the separator, so input must be uppercase pairs
		// joined by single spaces; 00 41 decodes as the UTF-16 big-endian bytes of A.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length()
				/ 2);
		// 将每2位16进制整数组装成一个字节
		for (int i = 0; i < bytes.length(); i += 3)
			baos.write((hexString.indexOf(bytes.charAt(i)) << 4 | hexString
					.indexOf(bytes.charAt(i + 1))));
		String returnString = null;
		try {
			returnString = new String(baos.toByteArray(), "UnicodeBig");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnString.trim();
	}

	/**
	 * 将字符串编码成空格分隔的16进制字符串,适用于所有字符（包括中文），开头的字节序标记要去掉
	 */
	public static String encode(String content) {
		// The UnicodeBig charset writes the FE FF byte-order mark before the bytes of each char,
		// so A gives FE FF 00 41 and 中 gives FE FF 4E 2D before the mark is cut.
		byte[] bytes = content.getBytes(Charset.forName("UnicodeBig"));
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		System.out.println("sb:" + sb);
		// 将字节数组中每个字节拆解成2位16进制整数
		for (int i = 0; i < bytes.length; i++) {
			sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
			sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
			if (i != (bytes.length - 1)) {
				sb.append(" ");
			}
		}

		String returnName = sb.toString().substring(6);// 去掉头部的字节序标记"FE FF "
		System.out.println(returnName);
		return returnName;
	}

	/**
	 * 将节点收到的数据分离
	 * 
	 * @param string
	 *            接收到的数据字符串
	 * @return 返回字节数组
	 */
	public static byte[] splitStringToByte(String string) {
		String[] strings = string.split(DataFormatFactory.separater);
		byte[] bytes = new byte[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// Values above 7F wrap to negative bytes in the cast, so 7E 2C 0D becomes {0x7E, 0x2C,
			// 0x0D} and FF becomes -1.
			bytes[i] = (byte) Integer.parseInt(strings[i], 16);
		}
		return bytes;
	}

	/**
	 * 将8位的字节数组数据转换成当前可以看的16进制模式
	 * 
	 * @param bytes
	 *            需要转换的8位数据
	 * @return hexString 转换之后的字符串
	 */
	public static String splitbytes2HexString(byte[] bytes, int len) {
		String ret = "";
		for (int i = 0; i < len; i++) {
			// Masking with 0xFF turns negative bytes back into 0 to 255, so -1 prints as FF; every
			// pair up to len, including the last, is followed by a space.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			if (i == len) {
				ret += hex.toUpperCase();
			} else {
				ret += hex.toUpperCase() + " ";
			}
		}
		return ret;
	}
}
