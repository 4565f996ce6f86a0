/*
 * Runs the payment flow end to end without a web server. It creates BBL_INTERFACE in an in-memory
 * Derby database, then records two orders through the two merchant settings and prints their
 * payment-page URLs. After that it settles EX1001 from a simulated redirect and EX1002 from a bare
 * reference. Each order is recorded before its result is sent, as the tests also do.
 */
package com.evvito.bbl.example;

import com.evvito.bbl.model.Language;
import com.evvito.bbl.model.PaymentBBL;
import com.evvito.bbl.model.ResponseBBL;
import com.evvito.bbl.service.BBLService;
import com.evvito.bbl.service.BBLServiceImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Scanner;

import org.apache.log4j.BasicConfigurator;
import org.springframework.mock.web.MockHttpServletRequest;

/* What the shop's web application does with the library: two orders, their payment pages and their results. */
public class ShopExample {

	public static void main(String[] args) throws Exception {
		// Sets up log4j with a console appender and the default layout.
		BasicConfigurator.configure();
		Connection conn = DriverManager.getConnection("jdbc:derby:memory:shop;create=true");
		// Reads the whole schema script as one token and runs it as a single statement.
		try (Scanner sql = new Scanner(ShopExample.class.getResourceAsStream("/bbl_interface.sql"), "UTF-8")) {
			conn.createStatement().execute(sql.useDelimiter("\\A").next());
		}
		BBLService service = new BBLServiceImpl();

		System.out.println("getURL:  " + service.getURL(conn, order("EX1001", 250.0, Language.ENGLISH)));
		System.out.println("getURL2: " + service.getURL2(conn, order("EX1002", 99.5, Language.THAI)));

		// the gateway redirects the shopper back with its result
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Code 0 is the success case. The tests expect status 0, valid true, and PayRef, AuthId
		// and TxTime to come back as payRef, approval and pay date.
		req.addParameter("successcode", "0");
		req.addParameter("Ref", "EX1001");
		req.addParameter("Amt", "250.0");
		req.addParameter("PayRef", "4100123");
		req.addParameter("AuthId", "A99001");
		req.addParameter("TxTime", "2026-12-12 10:15:00.0");
		print(service.updateTransaction(conn, req));

		// no result: the order is queried at the gateway's order API
		req = new MockHttpServletRequest();
		req.addParameter("Ref", "EX1002");
		print(service.updateTransaction(conn, req));
	}

	/**
	 * Builds an order with the fixed shopper 7 and return URLs that carry the order ID.
	 */
	private static PaymentBBL order(String orderID, double amount, Language language) {
		PaymentBBL pay = new PaymentBBL();
		pay.setOrderID(orderID);
		pay.setTransactionType("N");
		pay.setShopperRefID(7);
		pay.setAmount(amount);
		pay.setUrlSuccess("http://shop.example/payment/success?order=" + orderID);
		pay.setUrlFail("http://shop.example/payment/fail?order=" + orderID);
		pay.setUrlCancel("http://shop.example/payment/cancel?order=" + orderID);
		pay.setLanguage(language);
		pay.setRemark("order " + orderID);
		return pay;
	}

	private static void print(ResponseBBL res) {
		System.out.println("order " + res.getOrderID() + ": status " + res.getStatus() + ", " + res.getResponseMsg() + ", valid " + res.isValid()
				+ ", payRef " + res.getiPayRef() + ", approval " + res.getApprovalCode() + ", pay date " + res.getPayDate());
	}

}
