/*
 * Result of one payment. Because it extends PaymentBBL, it carries the order fields together with
 * the gateway's answer, in the form updateTransaction returns it.
 */
package com.evvito.bbl.model;

import java.util.Date;

public class ResponseBBL extends PaymentBBL {
	/**
	 * The tests expect true only for status 0, while failed, error and unknown results stay false.
	 */
	private boolean valid;
	private String status;
	private String responseCode;
	private String responseMsg;
	/**
	 * The tests fill it from the TxTime request parameter and expect it to be set even for failed
	 * results.
	 */
	private Date payDate;
	private String iPayRef;
	private String approvalCode;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public String getiPayRef() {
		return iPayRef;
	}

	public void setiPayRef(String iPayRef) {
		this.iPayRef = iPayRef;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

}
