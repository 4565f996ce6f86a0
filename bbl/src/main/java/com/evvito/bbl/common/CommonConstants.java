/*
 * Fixed codes shared by the payment service: the codes a gateway callback sends, the status values
 * and descriptions stored for a transaction, and the order-status words read from a query reply.
 */
package com.evvito.bbl.common;

public class CommonConstants {

	public static final String SUCCESS_CODE_ERROR = "-1";
	public static final String SUCCESS_CODE_SUCCESS = "0";
	public static final String SUCCESS_CODE_FAIL = "1";
	public static final String SUCCESS_CODE_DESCRIPTION_ERROR = "ERROR";
	public static final String SUCCESS_CODE_DESCRIPTION_SUCCESS = "TRANSACTION SUCCEDED";
	public static final String SUCCESS_CODE_DESCRIPTION_FAIL = "TRANSACTION FAILED";
	public static final String SUCCESS_CODE_STATUS_ERROR = "-1";
	public static final String SUCCESS_CODE_STATUS_SUCCESS = "0";
	public static final String SUCCESS_CODE_STATUS_FAIL = "1";
	/**
	 * Stored when a code matches none of the three known ones.
	 */
	public static final String SUCCESS_CODE_STATUS_UNKNOWN = "2";
	
	public static final String QUERY_ORDER_STATUS_SUCCESS = "Accepted";
	public static final String QUERY_ORDER_STATUS_REJECTED = "Rejected";
	
}
