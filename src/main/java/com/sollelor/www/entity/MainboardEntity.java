/*
 * Holds the host's dynamic verification code and phone number as strings, filled in through
 * setters.
 */
package com.sollelor.www.entity;

public class MainboardEntity {
	private String code;//动态验证码
	private String phone;//主机号码

	public void setCode(String code) {
		this.code = code;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
