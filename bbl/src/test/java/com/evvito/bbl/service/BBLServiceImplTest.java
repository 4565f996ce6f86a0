/*
 * Runs BBLServiceImpl against an in-memory Derby database and a local order API server, both
 * started once for the whole class. setUp must finish first: it creates BBL_INTERFACE, loads both
 * property files through CommonProperties and CommonProperties2, and points query.url at the local
 * server. Each test first records its orders through getURL or getURL2. It then feeds results to
 * updateTransaction either as a gateway redirect (result) or as a bare reference that makes the
 * service query the order API (query). Order IDs differ per test because all tests share one
 * database.
 */
package com.evvito.bbl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvito.bbl.common.CommonProperties;
import com.evvito.bbl.common.CommonProperties2;
import com.evvito.bbl.model.Language;
import com.evvito.bbl.model.PaymentBBL;
import com.evvito.bbl.model.ResponseBBL;
import com.evvito.bbl.stubs.OrderApiStub;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class BBLServiceImplTest {
	private static Connection conn;
	private static OrderApiStub stub;
	private static HttpServer server;
	private BBLService service = new BBLServiceImpl();

	@BeforeClass
	public static void setUp() throws Exception {
		conn = DriverManager.getConnection("jdbc:derby:memory:bbltest;create=true");
		try (Scanner sql = new Scanner(BBLServiceImplTest.class.getResourceAsStream("/bbl_interface.sql"), "UTF-8")) {
			// The \\A delimiter makes next() return the whole script as one token, which a single
			// execute then runs.
			conn.createStatement().execute(sql.useDelimiter("\\A").next());
		}
		new CommonProperties().getProp().load(new FileInputStream("conf/bbl.properties"));
		Properties prop2 = new CommonProperties2().getProp();
		prop2.load(new FileInputStream("conf/bbl2.properties"));
		stub = new OrderApiStub(prop2.getProperty("merchant.id"), prop2.getProperty("query.login.id"), prop2.getProperty("query.password"));
		// Port 0 lets the system pick a free port, so query.url can only be rewritten after start
		// returns it.
		server = stub.start(0, "/orderApi.jsp");
		prop2.setProperty("query.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/orderApi.jsp");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds a fixed order whose values the assertions check, for example that THAI comes back as
	 * lang=T in the URL.
	 */
	private static PaymentBBL order(String orderID) {
		PaymentBBL pay = new PaymentBBL();
		pay.setOrderID(orderID);
		pay.setTransactionType("N");
		pay.setShopperRefID(42);
		pay.setAmount(150.5);
		pay.setUrlSuccess("http://shop.test/ok?o=" + orderID);
		pay.setUrlFail("http://shop.test/fail");
		pay.setUrlCancel("http://shop.test/cancel");
		pay.setLanguage(Language.THAI);
		pay.setRemark("gift");
		return pay;
	}

	/**
	 * column is spliced into the SQL text, so callers pass only column names. Gives null when no
	 * row has the order ID.
	 */
	private static String stored(String orderID, String column) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM BBL_INTERFACE WHERE ORDER_ID=?");
		ps.setString(1, orderID);
		ResultSet rs = ps.executeQuery();
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * Builds the parameters the gateway sends back on redirect. PayRef and AuthId are derived from
	 * successcode, so code 0 gives PR0 and AU0.
	 */
	private static ResponseBBL result(BBLService service, String orderID, String successcode) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("successcode", successcode);
		req.addParameter("Ref", orderID);
		req.addParameter("Amt", "150.5");
		req.addParameter("PayRef", "PR" + successcode);
		req.addParameter("AuthId", "AU" + successcode);
		req.addParameter("TxTime", "2026-12-01 10:20:30.0");
		return service.updateTransaction(conn, req);
	}

	/**
	 * Records the order through getURL2, then sends only Ref with no successcode, so
	 * updateTransaction has to ask the order API for the result.
	 */
	private ResponseBBL query(String orderID) throws Exception {
		service.getURL2(conn, order(orderID));
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("Ref", orderID);
		return service.updateTransaction(conn, req);
	}

	@Test
	public void getURLRecordsTheOrder() throws Exception {
		String url = service.getURL(conn, order("A1"));

		assertTrue(url.startsWith("https://psipay.bangkokbank.com/b2c/eng/payment/payForm.jsp?merchantId=1001&"));
		assertTrue(url.contains("&amount=150.5&orderRef=A1&currCode=764&successUrl=http%3A%2F%2Fshop.test%2Fok%3Fo%3DA1"
				+ "&failUrl=http%3A%2F%2Fshop.test%2Ffail&cancelUrl=http%3A%2F%2Fshop.test%2Fcancel&lang=T&remark=gift"));
		assertEquals("N", stored("A1", "IS_VALID"));
		assertEquals("N", stored("A1", "TRX_TYPE"));
		assertEquals("42", stored("A1", "SHOPPER_REF_NO"));
		assertEquals("150.50", stored("A1", "CHARGE_AMT"));

		// an order that the database can't record gets no payment page
		Connection closed = DriverManager.getConnection("jdbc:derby:memory:bbltest");
		// Closing the connection first makes the insert fail, and getURL must pass on the
		// SQLException instead of returning a URL.
		closed.close();
		try {
			service.getURL(closed, order("A0"));
			fail("no payment page for an unrecorded order");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void getURL2UsesSecondMerchant() throws Exception {
		String url = service.getURL2(conn, order("A2"));

		assertTrue(url.contains("?merchantId=1002&"));
		assertEquals("N", stored("A2", "IS_VALID"));
	}

	@Test
	public void successIsStoredAndKept() throws Exception {
		service.getURL(conn, order("A3"));

		ResponseBBL res = result(service, "A3", "0");
		assertEquals("0", res.getStatus());
		assertEquals("TRANSACTION SUCCEDED", res.getResponseMsg());
		assertTrue(res.isValid());
		assertEquals("PR0", res.getiPayRef());
		assertEquals("AU0", res.getApprovalCode());
		assertEquals(java.sql.Timestamp.valueOf("2026-12-01 10:20:30"), res.getPayDate());

		// A later failure code for an order that already succeeded leaves the stored success in
		// place: status 0 and PR0.
		res = result(service, "A3", "1");
		assertEquals("0", res.getStatus());
		assertTrue(res.isValid());
		assertEquals("PR0", res.getiPayRef());
	}

	@Test
	public void otherResultsAreNotValid() throws Exception {
		// Each case holds the successcode, the expected status and the expected message. An
		// unlisted code such as 7 maps to status 2 with no message.
		String[][] cases = { { "1", "1", "TRANSACTION FAILED" }, { "-1", "-1", "ERROR" }, { "7", "2", null } };
		for (String[] c : cases) {
			service.getURL(conn, order("B" + c[0]));
			ResponseBBL res = result(service, "B" + c[0], c[0]);
			assertEquals(c[1], res.getStatus());
			assertEquals(c[2], res.getResponseMsg());
			assertFalse(res.isValid());
			assertNotNull(res.getPayDate());
		}
	}

	@Test
	public void directQueryOfUnpaidOrder() throws Exception {
		ResponseBBL res = query("Q1");
		assertEquals("1", res.getStatus());
		assertEquals("TRANSACTION FAILED", res.getResponseMsg());
		assertFalse(res.isValid());
	}

	@Test
	public void directQueryOfPaidOrder() throws Exception {
		// Marking the order paid before the query makes the local server answer Accepted with
		// these references.
		stub.markPaid("Q2", 150.5, "PAY9", "AUTH9");
		ResponseBBL res = query("Q2");
		assertEquals("0", res.getStatus());
		assertTrue(res.isValid());
		assertEquals("PAY9", res.getiPayRef());
		assertEquals("AUTH9", res.getApprovalCode());
	}

	@Test
	public void unusableQueryAnswerIsStoredAsUnknown() throws Exception {
		// The settings are saved so the finally block can restore them for the other tests.
		Properties prop2 = new CommonProperties2().getProp();
		String password = prop2.getProperty("query.password");
		String queryUrl = prop2.getProperty("query.url");
		// answers without a record for the order
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/orderApi.jsp", ex -> {
			byte[] body = "<records></records>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		empty.start();
		try {
			// A wrong password draws the plain authentication-failure line instead of XML, and the
			// service stores that as status 2.
			prop2.setProperty("query.password", "wrong");
			ResponseBBL res = query("Q3");
			assertEquals("2", res.getStatus());
			assertEquals("UNKNOWN ERROR", res.getResponseMsg());
			assertEquals("2", stored("Q3", "STATUS"));

			prop2.setProperty("query.password", password);
			// Here the login matches but the answer holds no record. The order ID still comes back
			// from the request.
			prop2.setProperty("query.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/orderApi.jsp");
			res = query("Q4");
			assertEquals("Q4", res.getOrderID());
			assertEquals("2", res.getStatus());
			assertEquals("2", stored("Q4", "STATUS"));
		} finally {
			prop2.setProperty("query.password", password);
			prop2.setProperty("query.url", queryUrl);
			empty.stop(0);
		}
	}

}
