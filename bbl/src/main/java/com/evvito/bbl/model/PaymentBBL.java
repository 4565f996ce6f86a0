/*
 * Mutable bean holding one order's payment request. The tests pass it to the service, which puts
 * the order reference, amount, return URLs, language code and remark into the payment-page URL and
 * records the order in BBL_INTERFACE.
 */
package com.evvito.bbl.model;

public class PaymentBBL {
	/**
	 * Unset fields keep the Java defaults: 0 for shopperRefID, 0.0 for amount and null for the
	 * object fields.
	 */
	private String orderID;
	private String transactionType;
	private int shopperRefID;
	/**
	 * The tests expect 150.5 to appear as amount=150.5 in the URL and as 150.50 in CHARGE_AMT.
	 */
	private double amount;
	private String urlSuccess;
	private String urlFail;
	private String urlCancel;
	private Language language;
	private String remark;

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public int getShopperRefID() {
		return shopperRefID;
	}

	public void setShopperRefID(int shopperRefID) {
		this.shopperRefID = shopperRefID;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getUrlSuccess() {
		return urlSuccess;
	}

	public void setUrlSuccess(String urlSuccess) {
		this.urlSuccess = urlSuccess;
	}

	public String getUrlFail() {
		return urlFail;
	}

	public void setUrlFail(String urlFail) {
		this.urlFail = urlFail;
	}

	public String getUrlCancel() {
		return urlCancel;
	}

	public void setUrlCancel(String urlCancel) {
		this.urlCancel = urlCancel;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
