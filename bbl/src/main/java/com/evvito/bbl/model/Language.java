/*
 * Languages for the payment page, each sent as a one-letter code.
 */
package com.evvito.bbl.model;

public enum Language {
	ENGLISH("E"), THAI("T");

	private String code;

	private Language(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
