/*
 * Holds one person's name, phone number, recognition code and status, and numeric slot, with plain
 * getters and setters and no checks on any value.
 */
package com.sollelor.www.entity;

public class PersonEntity {
	private String name;//姓名
	private String phone;//电话号码
	private String recogniseCode;//识别码
	private String recogniseStatus;//识别状态
	/**
	 * Kept as an int, so a slot written as 07 is stored as 7 and loses its leading zero.
	 */
	private int num;//编号，07、08为报警用户

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getRecogniseCode() {
		return recogniseCode;
	}
	public void setRecogniseCode(String recogniseCode) {
		this.recogniseCode = recogniseCode;
	}
	public String getRecogniseStatus() {
		return recogniseStatus;
	}
	public void setRecogniseStatus(String recogniseStatus) {
		this.recogniseStatus = recogniseStatus;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
