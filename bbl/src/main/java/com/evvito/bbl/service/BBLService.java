/*
 * Contract for building the gateway payment URL under either of two configurations, and for
 * recording the gateway's result for an order.
 */
package com.evvito.bbl.service;

import com.evvito.bbl.model.PaymentBBL;
import com.evvito.bbl.model.ResponseBBL;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

public interface BBLService {
	public String getURL(Connection conn, PaymentBBL pay)  throws Exception ;
	public String getURL2(Connection conn, PaymentBBL pay)  throws Exception ;
	public ResponseBBL updateTransaction(Connection conn, HttpServletRequest req) throws Exception ;
}
