/*
 * Serializable pair of a fraud-language ID and its text. SessionInfoBean nests it, so it must stay
 * Serializable along with that bean.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class FraudLangSimple implements Serializable{
	private Long fraudLanguageId;
	private String fraudText;
	
	public Long getFraudLanguageId() {
		return fraudLanguageId;
	}

	public void setFraudLanguageId(Long fraudLanguageId) {
		this.fraudLanguageId = fraudLanguageId;
	}

	public String getFraudText() {
		return fraudText;
	}

	public void setFraudText(String fraudText) {
		this.fraudText = fraudText;
	}
	
	
}
