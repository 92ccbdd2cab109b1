/*
 * Stand-in for com.amo.demo.wheelview.NumericWheelAdapter, part of a third-party wheel widget that
 * no registry serves: a small working replacement with just what WheelView and
 * TimeDefenceZoneActivity use.
 */
package com.amo.demo.wheelview;

public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
