/*
 * Sends a form-encoded POST over HTTP or HTTPS and returns the response body as a string, and main
 * makes one sample query call with it. Errors are printed, not rethrown, so the caller gets
 * whatever text was read before a failure.
 */
package com.evvito.bbl.util;

import javax.net.ssl.HttpsURLConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class HttpUtil  {

	public static void main(String args[])	{
		try{
		   new HttpUtil().httpCall("https://psipay.bangkokbank.com/b2c/eng/merchant/api/orderApi.jsp" ,"merchantId=MERCHANT_ID&loginId=LOGIN_ID&password=PASSWORD&actionType=Query&orderRef=EC100000687TH");
		}catch (Exception ex){
		   ex.printStackTrace();
		}
	   }
         
	   /* Posts a form-encoded message to the PSI Query API and returns the response body */
	   public String httpCall(String ServiceURL, String textMsg) throws Exception	{
	
		   // Holds the body as it is read, so after a failure it may be partial or empty.
		   StringWriter strResult = new StringWriter();
		   InputStream inStream = null;
		   OutputStream outStream = null;
		   int c;
		
		   try	{
		      URL postURL = new URL(ServiceURL);
		      HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
		
		      // Only HTTPS connections get the JVM's default socket factory, and plain HTTP skips
		      // this step.
		      if (conn instanceof HttpsURLConnection) {
		    	  ((HttpsURLConnection) conn).setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
		      }
		      conn.setDoInput(true);
		      // Output must be enabled before getOutputStream is called, and sending a body turns
		      // the default GET into a POST.
		      conn.setDoOutput(true);
		      conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		      conn.setRequestProperty("Content-Length",String.valueOf(textMsg.length()));
		      outStream = conn.getOutputStream();
		      outStream.write(textMsg.getBytes());
		      outStream.flush();
		      // Getting the input stream sends the request and waits for the reply, and a status
		      // of 400 or above throws here.
		      inStream = conn.getInputStream();
		      // The body is read as UTF-8 text.
		      InputStreamReader reader = new InputStreamReader(inStream, "UTF-8");
		      // read returns an int so that -1, meaning end of stream, stays apart from every
		      // valid char.
		      while ((c = reader.read()) != -1){
		         strResult.append(String.valueOf((char) c));
		      }
		
		   }
	      catch (Exception e)	{
	         System.err.println("Error httpPost Query Result - " + e);
	         e.printStackTrace();
	      }
	      finally	{
	         // Any error while closing is ignored, so the body that was read is still returned.
	         try	{
	            if (outStream != null) outStream.close();
	            if (inStream != null) inStream.close();
	         } catch (Exception e)	{
	         }
	      }
		   System.out.println(strResult.toString());
		   return strResult.toString();
	   }

}
