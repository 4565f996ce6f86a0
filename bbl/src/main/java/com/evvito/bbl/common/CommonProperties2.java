/*
 * Reads a second set of settings from its own properties file, covering both the payment page and
 * the server-side order query with its login credentials. The file is loaded lazily into a static
 * Properties object shared by all instances. Every getter logs a missing or empty key without
 * failing and returns whatever was found, null or empty included.
 */
package com.evvito.bbl.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CommonProperties2 {
	private static Logger log = Logger.getLogger("CommonProperties2.class");
	private static final String PROPERTIES_FILE = "/data/bbl/bbl2.properties";
	private static Properties prop = new Properties();

	public CommonProperties2() {
		super();
	}

	public Properties getProp() {
		// Loading only while the cache is empty means a missing or unreadable file is retried on
		// each later call, while a loaded file is kept for the life of the class.
		if (prop.isEmpty()) {
			try (FileInputStream fis = new FileInputStream(PROPERTIES_FILE)) {
				prop.load(fis);
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		return prop;
	}

	public String getPaymentUrl() {
		String paymentUrl = getProp().getProperty("payment.url");
		if (paymentUrl == null || paymentUrl.equalsIgnoreCase("")) {
			log.error("payment.url cannot be empty!");
		}
		return paymentUrl;
	}

	public String getMerchantId() {
		String merchantId = getProp().getProperty("merchant.id");
		if (merchantId == null || merchantId.equalsIgnoreCase("")) {
			log.error("merchant.id cannot be empty!");
		}
		return merchantId;
	}

	public String getCurrencyCode() {
		String currencyCode = getProp().getProperty("currency.code");
		if (currencyCode == null || currencyCode.equalsIgnoreCase("")) {
			log.error("currency.code cannot be empty!");
		}
		return currencyCode;
	}
	
	public String getQueryUrl() {
		String queryUrl = getProp().getProperty("query.url");
		if (queryUrl == null || queryUrl.equalsIgnoreCase("")) {
			log.error("query.url cannot be empty!");
		}
		return queryUrl;
	}
	
	public String getQueryLoginId() {
		String loginId = getProp().getProperty("query.login.id");
		if (loginId == null || loginId.equalsIgnoreCase("")) {
			log.error("query.login.id cannot be empty!");
		}
		return loginId;
	}
	
	/**
	 * Returned as stored, so any caller that prints it has to mask it itself.
	 */
	public String getQueryPassword() {
		String queryPassword = getProp().getProperty("query.password");
		if (queryPassword == null || queryPassword.equalsIgnoreCase("")) {
			log.error("query.password cannot be empty!");
		}
		return queryPassword;
	}

}
