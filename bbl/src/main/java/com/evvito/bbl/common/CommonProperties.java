/*
 * Reads payment-page settings from a properties file on disk. The file is loaded lazily into one
 * static Properties object that every instance shares. Each getter logs when its key is missing or
 * empty but still returns the value, which may be null.
 */
package com.evvito.bbl.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CommonProperties {
	private static Logger log = Logger.getLogger("CommonProperties.class");
	private static final String PROPERTIES_FILE = "/data/bbl/bbl.properties";
	private static Properties prop = new Properties();

	public CommonProperties() {
		super();
	}

	public Properties getProp() {
		// A failed load leaves the cache empty, so the next call tries the file again; once
		// loaded, the file is never reread.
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

}
