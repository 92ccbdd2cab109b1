/*
 * Plain holder of one scanned card's address, code and type strings, set and read through getters
 * and setters with no checks.
 */
package com.sollelor.www.entity;

public class BarcodeEntity {
	private String address;//识别卡地址，三个字节
	private String code;//编号
	private String type;//类型

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
