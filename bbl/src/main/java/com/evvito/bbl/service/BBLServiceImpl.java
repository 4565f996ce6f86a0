/*
 * Drives a payment through the BBL gateway. getURL and getURL2 build the redirect URL to the
 * hosted payment page from the first or second settings file and record the order as not yet
 * valid. updateTransaction takes the gateway's answer, from callback parameters or else from a
 * server-side order query whose XML reply is parsed. It then writes that answer to the order's row
 * and returns the row as stored.
 */
package com.evvito.bbl.service;

import com.evvito.bbl.common.CommonConstants;
import com.evvito.bbl.common.CommonProperties;
import com.evvito.bbl.common.CommonProperties2;
import com.evvito.bbl.dao.BBLInterface;
import com.evvito.bbl.model.PaymentBBL;
import com.evvito.bbl.model.ResponseBBL;
import com.evvito.bbl.util.HttpUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BBLServiceImpl implements BBLService {
	private static Logger log = Logger.getLogger("BBlServiceImpl.class");
	private CommonProperties prop = new CommonProperties();
	private CommonProperties2 prop2 = new CommonProperties2();

	private BBLInterface db = new BBLInterface();

	/**
	 * Builds the same URL as getURL but from the second settings file, and also prints the result
	 * to standard output.
	 */
	public String getURL2(Connection conn, PaymentBBL pay) throws Exception {
		StringBuffer url = new StringBuffer();

		try {
			if (prop2.getPaymentUrl() != null) {
				url.append(prop2.getPaymentUrl());
			}

			url.append("?");

			url.append("merchantId=");
			// The merchant id is appended unencoded, unlike the other values.
			url.append(prop2.getMerchantId());

			url.append("&");

			url.append("amount=");
			// String.valueOf gives Java's decimal form, so 150.5 stays 150.5 and 100 becomes
			// 100.0; the one-argument URLEncoder.encode uses the platform default charset.
			url.append(URLEncoder.encode(String.valueOf(pay.getAmount())));

			url.append("&");

			url.append("orderRef=");
			url.append(URLEncoder.encode(String.valueOf(pay.getOrderID())));

			url.append("&");

			url.append("currCode=");
			url.append(URLEncoder.encode(String.valueOf(prop2.getCurrencyCode())));

			url.append("&");

			url.append("successUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlSuccess())));

			url.append("&");

			url.append("failUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlFail())));

			url.append("&");

			url.append("cancelUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlCancel())));

			url.append("&");

			url.append("lang=");
			url.append(URLEncoder.encode(String.valueOf(pay.getLanguage().getCode())));

			url.append("&");

			url.append("remark=");
			url.append(URLEncoder.encode(String.valueOf(pay.getRemark())));

			// The row is inserted only after the whole URL is built; a duplicate order keeps its
			// row, while any other SQL error aborts and no URL is returned.
			db.insertTransaction(conn, pay);

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
		
		System.out.println("BBL URL[" + url.toString() + "]");

		return url.toString();
	}

	public String getURL(Connection conn, PaymentBBL pay) throws Exception {
		StringBuffer url = new StringBuffer();

		try {
			if (prop.getPaymentUrl() != null) {
				url.append(prop.getPaymentUrl());
			}

			url.append("?");

			url.append("merchantId=");
			url.append(prop.getMerchantId());

			url.append("&");

			url.append("amount=");
			url.append(URLEncoder.encode(String.valueOf(pay.getAmount())));

			url.append("&");

			url.append("orderRef=");
			url.append(URLEncoder.encode(String.valueOf(pay.getOrderID())));

			url.append("&");

			url.append("currCode=");
			url.append(URLEncoder.encode(String.valueOf(prop.getCurrencyCode())));

			url.append("&");

			url.append("successUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlSuccess())));

			url.append("&");

			url.append("failUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlFail())));

			url.append("&");

			url.append("cancelUrl=");
			url.append(URLEncoder.encode(String.valueOf(pay.getUrlCancel())));

			url.append("&");

			url.append("lang=");
			url.append(URLEncoder.encode(String.valueOf(pay.getLanguage().getCode())));

			url.append("&");

			url.append("remark=");
			url.append(URLEncoder.encode(String.valueOf(pay.getRemark())));

			db.insertTransaction(conn, pay);

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}

		return url.toString();
	}

	/**
	 * Builds a result from the request, stores it, then reloads the stored row, so the returned
	 * object reflects the database and not only this request; a success already recorded stays
	 * valid even if this answer failed.
	 */
	public ResponseBBL updateTransaction(Connection conn, HttpServletRequest req) throws Exception {
		ResponseBBL res = new ResponseBBL();

		try {	
			
			res.setValid(false);
			res.setOrderID(req.getParameter("Ref"));
			System.out.println("OrderID[" + res.getOrderID() + "]. responseCode[" + req.getParameter("successcode") + "].");

			// A successcode that is absent or is the literal text null counts as no callback
			// result, and the order is looked up with a direct query instead.
			if (req.getParameter("successcode") != null && !req.getParameter("successcode").equalsIgnoreCase("null")) {
				res.setResponseCode(req.getParameter("successcode"));
				// Maps the gateway code to a stored status: 0 succeeds and marks the result valid,
				// 1 fails, -1 is an error, and anything else, say 5, is stored as status 2 with no
				// message.
				if (res.getResponseCode().equalsIgnoreCase(CommonConstants.SUCCESS_CODE_SUCCESS)) {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_SUCCESS);
					res.setResponseMsg(CommonConstants.SUCCESS_CODE_DESCRIPTION_SUCCESS);
					res.setValid(true);
				} else if (res.getResponseCode().equalsIgnoreCase(CommonConstants.SUCCESS_CODE_FAIL)) {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_FAIL);
					res.setResponseMsg(CommonConstants.SUCCESS_CODE_DESCRIPTION_FAIL);
				} else if (res.getResponseCode().equalsIgnoreCase(CommonConstants.SUCCESS_CODE_ERROR)) {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_ERROR);
					res.setResponseMsg(CommonConstants.SUCCESS_CODE_DESCRIPTION_ERROR);
				} else {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_UNKNOWN);
				}

				if (req.getParameter("Amt") != null) {
					res.setAmount(Double.parseDouble(req.getParameter("Amt")));
				}
				res.setRemark(req.getParameter("remark"));
				res.setiPayRef(req.getParameter("PayRef"));
				res.setApprovalCode(req.getParameter("AuthId"));
				if (req.getParameter("TxTime") != null) {
					// TxTime must end in a literal .0 after the seconds, as in 13:05:09.0; any
					// other shape throws ParseException and nothing is stored.
					res.setPayDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").parse(req.getParameter("TxTime")));
				}

			} else {
				
				// Direct Query 
				System.out.println("Direct Query orderId[" + res.getOrderID() + "]");
				
				StringBuffer sb = new StringBuffer();
				// The query is sent as a form-style body built from the second settings file; only
				// the order reference is URL-encoded.
				sb.append("merchantId=").append(prop2.getMerchantId());
				sb.append("&loginId=").append(prop2.getQueryLoginId());
				sb.append("&password=").append(prop2.getQueryPassword());
				sb.append("&actionType=").append("Query");
				sb.append("&orderRef=").append(URLEncoder.encode(String.valueOf(res.getOrderID())));
				
				System.out.println("getQueryUrl["+prop2.getQueryUrl()+"]");
				// the password is masked before printing
				System.out.println("POST String["+sb.toString().replaceAll("password=[^&]*", "password=****")+"]");

				HttpUtil h = new HttpUtil();
				String xml = h.httpCall(prop2.getQueryUrl(), sb.toString());
				// A reply that is null, empty or contains resultCode=-1 is treated as an error
				// string and not parsed as XML.
				if (xml!=null && xml.length()>=1 && !xml.contains("resultCode=-1")) {
					String orderID = res.getOrderID();
					// The parsed response replaces res entirely, which is why the order id is
					// saved first for the check below.
					res = this.transformXmlToResponseBBL(xml);
					// an answer without a record for the order leaves it the queried order, status unknown
					if (res.getOrderID() == null) {
						res.setOrderID(orderID);
						res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_UNKNOWN);
						res.setResponseMsg("UNKNOWN ERROR");
					}
				}else {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_UNKNOWN);
					res.setResponseMsg("UNKNOWN ERROR");
				}
			}

			// Runs on every path that gets here, unknown results included; the row changes only
			// while it is not yet valid.
			db.updateTransaction(conn, res);			
			
			// getResponseBBL can only set the flag to true, so clearing it first makes the
			// returned flag match the stored IS_VALID.
			res.setValid(false);
			res = db.getResponseBBL(conn, res);
						
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			ex.printStackTrace();
			// Parse and request errors are logged, printed and rethrown; errors in the database
			// update and reload are swallowed in the database layer and never reach here.
			throw ex;
		}

		return res;
	}
	
	/**
	 * Runs the response parser on a sample error reply; that text is not XML, so parsing throws
	 * and the stack trace is printed.
	 */
	public static void main(String[] args) {
		String xml = "resultCode=-1&orderStatus=&ref=&payRef=&amt=&cur=&errMsg=Authentication Failed";
		try {
			new BBLServiceImpl().transformXmlToResponseBBL(xml);

		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * Parses the order-query XML into a new response. Each record element overwrites the same
	 * fields, so with several records the last one wins. With no records, the order id and status
	 * stay null, and the caller turns that into an unknown result.
	 */
	private ResponseBBL transformXmlToResponseBBL(String xml) throws ParserConfigurationException, SAXException, IOException, ParseException {
		ResponseBBL res = new ResponseBBL();

		try {	
			
			res.setValid(false);			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities in the query response are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 

			NodeList nodes = doc.getElementsByTagName("record");
			NodeList name = null;
			Element line = null;


			for (int i = 0; i < nodes.getLength(); i++) {
				
				Element element = (Element) nodes.item(i);

				name = element.getElementsByTagName("orderStatus");
				line = (Element) name.item(0);

			
				// Accepted maps to success and valid, Rejected to failed, and any other text,
				// including empty, to status 2 with UNKNOWN ERROR.
				if (getCharacterDataFromElement(line).equalsIgnoreCase(CommonConstants.QUERY_ORDER_STATUS_SUCCESS)) {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_SUCCESS);
					res.setResponseMsg(CommonConstants.SUCCESS_CODE_DESCRIPTION_SUCCESS);
					res.setValid(true);
				} else if (getCharacterDataFromElement(line).equalsIgnoreCase(CommonConstants.QUERY_ORDER_STATUS_REJECTED)) {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_FAIL);
					res.setResponseMsg(CommonConstants.SUCCESS_CODE_DESCRIPTION_FAIL);
				} else {
					res.setStatus(CommonConstants.SUCCESS_CODE_STATUS_UNKNOWN);
					res.setResponseMsg("UNKNOWN ERROR");
				}
				
				name = element.getElementsByTagName("ref");
				line = (Element) name.item(0);		
				res.setOrderID(getCharacterDataFromElement(line));
				
				name = element.getElementsByTagName("payRef");
				line = (Element) name.item(0);		
				res.setiPayRef(getCharacterDataFromElement(line));
				
				name = element.getElementsByTagName("amt");
				line = (Element) name.item(0);		
				// An empty amt element yields an empty string here, and Double.parseDouble then
				// throws NumberFormatException, which propagates unchecked.
				res.setAmount (Double.parseDouble(getCharacterDataFromElement(line)));
				
				name = element.getElementsByTagName("authId");
				line = (Element) name.item(0);		
				res.setApprovalCode(getCharacterDataFromElement(line));
				
				
				name = element.getElementsByTagName("remark");
				line = (Element) name.item(0);		
				res.setRemark(getCharacterDataFromElement(line));
				
				name = element.getElementsByTagName("txTime");
				line = (Element) name.item(0);		
				res.setPayDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").parse(getCharacterDataFromElement(line)));
			}
			System.out.println("OrderId[" + res.getOrderID() + "]. Status[" + res.getStatus() + "]. Msg[" + res.getResponseMsg() + "]. Valid[" + res.isValid() + "]");
			return res;
			
		
			
		} catch (ParserConfigurationException ex) {
			throw ex;
		} catch (SAXException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (ParseException ex) {
			throw ex;
		}
	}
	
	/**
	 * Returns the text of the element's first child when that child is text or CDATA; an empty
	 * element such as <ref/> yields an empty string, and only that first child is read.
	 */
	private String getCharacterDataFromElement(Element e) {
	      Node child = e.getFirstChild();
	      if (child instanceof CharacterData) {
	         CharacterData cd = (CharacterData) child;
	         return cd.getData();
	      }
	      return "";
	}

}
