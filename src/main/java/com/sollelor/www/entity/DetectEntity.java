/*
 * Plain data holder for one detector's type, number and name, kept as strings behind getters and
 * setters that do no checking.
 */
package com.sollelor.www.entity;

public class DetectEntity {
	private String detectType;//键盘探测器，门磁探测器类型
	private String detectNum;//探测器编号
	private String detectName;//探测器名称

	public String getDetectType() {
		return detectType;
	}
	public void setDetectType(String detectType) {
		this.detectType = detectType;
	}
	public String getDetectNum() {
		return detectNum;
	}
	public void setDetectNum(String detectNum) {
		this.detectNum = detectNum;
	}
	public String getDetectName() {
		return detectName;
	}
	public void setDetectName(String detectName) {
		this.detectName = detectName;
	}
}
