/*
 * Stand-in for the bank gateway's order API (query.url), which can't be reached from here.
 * It answers a form POST (merchantId, loginId, password, actionType=Query, orderRef): with the XML record
 * of the order when the login matches its own, else with the gateway's "Authentication Failed" line.
 * It takes no payments: every order is Rejected (unpaid) unless a test's own call has marked it paid.
 */
package com.evvito.bbl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class OrderApiStub implements HttpHandler {
	private String merchantId;
	private String loginId;
	private String password;
	private Map<String, String[]> paid = new ConcurrentHashMap<String, String[]>();

	public OrderApiStub(String merchantId, String loginId, String password) {
		this.merchantId = merchantId;
		this.loginId = loginId;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		Properties prop = new Properties();
		prop.load(new FileInputStream(args.length > 0 ? args[0] : "/data/bbl/bbl2.properties"));
		URL url = new URL(prop.getProperty("query.url"));
		new OrderApiStub(prop.getProperty("merchant.id"), prop.getProperty("query.login.id"), prop.getProperty("query.password"))
				.start(url.getPort(), url.getPath());
		System.out.println("Order API stand-in at http://127.0.0.1:" + url.getPort() + url.getPath());
	}

	public HttpServer start(int port, String path) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, this);
		server.start();
		return server;
	}

	public void markPaid(String orderRef, double amount, String payRef, String authId) {
		paid.put(orderRef, new String[] { String.valueOf(amount), payRef, authId });
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
		for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}

		String answer;
		if (merchantId.equals(form.get("merchantId")) && loginId.equals(form.get("loginId")) && password.equals(form.get("password"))) {
			String orderRef = form.get("orderRef");
			String[] pay = paid.get(orderRef);
			answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><records><record>"
					+ "<orderStatus>" + (pay != null ? "Accepted" : "Rejected") + "</orderStatus>"
					+ "<ref>" + orderRef + "</ref>"
					+ "<payRef>" + (pay != null ? pay[1] : "") + "</payRef>"
					+ "<amt>" + (pay != null ? pay[0] : "0") + "</amt>"
					+ "<authId>" + (pay != null ? pay[2] : "") + "</authId>"
					+ "<remark></remark>"
					+ "<txTime>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(new Date()) + "</txTime>"
					+ "</record></records>";
		} else {
			answer = "resultCode=-1&orderStatus=&ref=&payRef=&amt=&cur=&errMsg=Authentication Failed";
		}

		byte[] bytes = answer.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

}
