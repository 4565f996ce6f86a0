/*
 * Keeps one BBL_INTERFACE row per order through its payment. insertTransaction creates the row,
 * not yet valid, when the payment URL is built. updateTransaction later writes the gateway result
 * onto it unless it is already valid, and getResponseBBL reads the stored row back into a
 * response. All three work on a connection the caller supplies and never commit or close it.
 */
package com.evvito.bbl.dao;

import com.evvito.bbl.model.PaymentBBL;
import com.evvito.bbl.model.ResponseBBL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class BBLInterface {
	private static Logger log = Logger.getLogger("BBlInterface.class");

	public BBLInterface() {

		super();
	}

	/**
	 * Only SQL errors other than a duplicate key reach the caller; any other exception is logged
	 * and swallowed.
	 */
	public void insertTransaction(Connection conn, PaymentBBL pay) throws SQLException {
		PreparedStatement ps = null;
		int i = 1;

		try {
			ps = conn.prepareStatement("INSERT INTO BBL_INTERFACE (ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CHARGE_AMT, IS_VALID, CREATE_DATETIME ) VALUES(?,?,?,?,?,CURRENT TIMESTAMP)");
			ps.setString(i++, pay.getOrderID());
			ps.setString(i++, pay.getTransactionType());
			ps.setInt(i++, pay.getShopperRefID()); 
			ps.setDouble(i++, pay.getAmount());
			// A new row starts invalid; only a later successful result turns it to Y.
			ps.setString(i++, "N");
			log.info(ps.executeUpdate() + "  transaction record inserted.");
		} catch (SQLException ex) {
			log.error("Insert status fail. " + ex.getMessage(), ex);
			// an order recorded before (the shopper pays again) keeps its row; else the order stays unrecorded
			if (!"23505".equals(ex.getSQLState())) {
				throw ex;
			}
		} catch (Exception ex) {
			log.error("Insert status fail" + ex.getMessage(), ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Every failure is logged and swallowed, so the caller cannot tell whether a row changed; an
	 * update of zero rows shows only in the log.
	 */
	public void updateTransaction(Connection conn, ResponseBBL res) {
		PreparedStatement ps = null;
		int i = 1;

		try {
			ps = conn.prepareStatement("UPDATE BBL_INTERFACE SET STATUS=?,ERROR_CODE=?,ERROR_DESC=?,IS_VALID=?,PAY_DATE=?,IPAY_REF=?,APPROVAL_CODE=?,MODIFY_DATETIME=CURRENT TIMESTAMP WHERE ORDER_ID=? AND IS_VALID!=?");
			ps.setString(i++, res.getStatus());
			ps.setString(i++, res.getResponseCode());
			ps.setString(i++, res.getResponseMsg()); 
			ps.setString(i++, res.isValid()?"Y":"N");
			ps.setTimestamp(i++, res.getPayDate()==null?null:new Timestamp(res.getPayDate().getTime()));
			ps.setString(i++, res.getiPayRef());
			ps.setString(i++, res.getApprovalCode());
			ps.setString(i++, res.getOrderID());
			// Binds the IS_VALID != 'Y' guard: once an order is stored as valid, a later failed or
			// unknown result no longer overwrites it.
			ps.setString(i++, "Y");
			log.info(ps.executeUpdate() + "  transaction record updated.");
		} catch (SQLException ex) {
			log.error("Update status fail. " + ex.getMessage(), ex);
		} catch (Exception ex) {
			log.error("Update status fail" + ex.getMessage(), ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Fills the given response from the stored row and returns the same object; with no row, or on
	 * any error, it comes back unchanged. IS_VALID can only set the flag to true, so callers clear
	 * it first for the result to mirror the row.
	 */
	public ResponseBBL getResponseBBL(Connection conn, ResponseBBL res) {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement("SELECT TRX_TYPE, CHARGE_AMT, STATUS, ERROR_CODE, ERROR_DESC, IS_VALID, PAY_DATE, IPAY_REF, APPROVAL_CODE FROM BBL_INTERFACE WHERE ORDER_ID=? ");
			ps.setString(1, res.getOrderID());
			rs = ps.executeQuery();
			if (rs.next()) {
				if (rs.getObject("IS_VALID").equals("Y")) {
					res.setValid(true);
				}
				res.setTransactionType  (rs.getString("TRX_TYPE"));
				res.setAmount  (rs.getDouble("CHARGE_AMT"));
				res.setStatus  (rs.getString("STATUS"));
				res.setResponseCode  (rs.getString("ERROR_CODE"));
				res.setResponseMsg   (rs.getString("ERROR_DESC"));
				res.setPayDate        (rs.getTimestamp("PAY_DATE"));
				res.setiPayRef        (rs.getString("IPAY_REF"));
				res.setApprovalCode   (rs.getString("APPROVAL_CODE"));				
			}

		} catch (SQLException ex) {
			log.error(" getResponseBBL() - fail. " + ex.getMessage(), ex);
		} catch (Exception ex) {
			log.error(" getResponseBBL() - fail" + ex.getMessage(), ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
		}

		return res;
	}

}
