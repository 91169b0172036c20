/*
 * Plain holder that is filled through its setters and read through its getters. It adds no checks,
 * so unset codes stay 0 and serial_number stays null.
 */
package com.zenmelia.imsdk.db.model;

/**
 * The SMS gateway's answer: the HTTP status, its code (200 = sent) and the serial number.
 */
public class IMCodeModel {

	private int httpcode;
	private int code;
	private String serial_number;

	public int getHttpcode() {
		return httpcode;
	}

	public int getCode() {
		return code;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setHttpcode(int httpcode) {
		this.httpcode = httpcode;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

}
