/*
 * Holds the string key for the flag marking the first entry into the welcome screen.
 */
package com.sollelor.www.util;

public class ConstantUtil {
	/**首次进入欢迎界面的标记*/
	public static final String FRIST_TIME_ENTER = "first_time_enter";
}
